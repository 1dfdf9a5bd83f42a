// Stand-in for a type of the repackaged Apache HttpClient 4.x (cz.msebera.android.httpclient,
// obfuscated names) used by client/c/h.java and client/c/j.java: URIBuilder. The constructor takes
// a URI's query parameters apart; f() gives them, b() clears them, a(List) adds some, a(Charset)
// sets the charset they are encoded in, a() puts the URI back together with them as its query.
package cz.msebera.android.httpclient.client.f;

import cz.msebera.android.httpclient.b_2;
import cz.msebera.android.httpclient.s;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class c {
    private final URI uri;
    private final List<s> params;
    private Charset charset = b_2.a;

    public c(URI uri) {
        this.uri = uri;
        this.params = e.parse(uri != null ? uri.getRawQuery() : null, b_2.a);
    }

    public List<s> f() {
        return new ArrayList<>(params);
    }

    public c b() {
        params.clear();
        return this;
    }

    public c a(Charset charset) {
        this.charset = charset;
        return this;
    }

    public c a(List<s> params) {
        this.params.addAll(params);
        return this;
    }

    public URI a() throws URISyntaxException {
        if (uri == null && params.isEmpty()) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        if (uri != null) {
            if (uri.getScheme() != null) {
                text.append(uri.getScheme()).append(':');
            }
            if (uri.isOpaque()) {
                text.append(uri.getRawSchemeSpecificPart());
            } else {
                if (uri.getRawAuthority() != null) {
                    text.append("//").append(uri.getRawAuthority());
                }
                if (uri.getRawPath() != null) {
                    text.append(uri.getRawPath());
                }
            }
        }
        if (!params.isEmpty()) {
            text.append('?').append(e.format(params, charset));
        }
        if (uri != null && uri.getRawFragment() != null) {
            text.append('#').append(uri.getRawFragment());
        }
        return new URI(text.toString());
    }
}
