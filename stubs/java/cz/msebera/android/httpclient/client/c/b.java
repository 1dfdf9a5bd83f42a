// Stand-in for a type of the repackaged Apache HttpClient 4.x (cz.msebera.android.httpclient,
// obfuscated names) used by client/c/h.java and client/c/j.java: AbstractExecutionAwareRequest
// (with what it inherits from AbstractHttpMessage): the superclass of h holding a request's headers
// and params. e() gives all headers, a(Header[]) replaces them, g() is the params map read by
// params.e.b.
package cz.msebera.android.httpclient.client.c;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.HeaderGroup;

import java.util.HashMap;
import java.util.Map;

public abstract class b {
    private final HeaderGroup headers = new HeaderGroup();
    private final Map<String, Object> params = new HashMap<>();

    public Header[] e() {
        return headers.getAllHeaders();
    }

    public void a(Header[] headers) {
        this.headers.setHeaders(headers);
    }

    public Map<String, Object> g() {
        return params;
    }
}
