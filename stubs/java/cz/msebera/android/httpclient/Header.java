// Stand-in for a type of the repackaged Apache HttpClient 4.x (cz.msebera.android.httpclient,
// obfuscated names) used by client/c/h.java and client/c/j.java: Header, one request header
// (name and value). The obfuscated files never name this type; it is what n.e(),
// HeaderGroup.getAllHeaders() and client.c.b.a(Header[]) carry.
package cz.msebera.android.httpclient;

public class Header {
    private final String name;
    private final String value;

    public Header(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
