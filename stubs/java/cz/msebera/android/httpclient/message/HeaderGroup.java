// Stand-in for a type of the repackaged Apache HttpClient 4.x (cz.msebera.android.httpclient,
// obfuscated names) used by client/c/h.java and client/c/j.java: HeaderGroup, the headers of a
// request in their order.
package cz.msebera.android.httpclient.message;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HeaderGroup {
    private final List<Header> headers = new ArrayList<>();

    public void clear() {
        headers.clear();
    }

    public void setHeaders(Header[] headers) {
        clear();
        if (headers != null) {
            Collections.addAll(this.headers, headers);
        }
    }

    public Header[] getAllHeaders() {
        return headers.toArray(new Header[0]);
    }
}
