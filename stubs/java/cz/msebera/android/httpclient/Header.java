// Stand-in for a type of the repackaged Apache HttpClient 4.x (cz.msebera.android.httpclient,
// obfuscated names) used by client/c/h.java and client/c/j.java: Header, one request header, a
// name and value like a parameter (s). The obfuscated files never name this type; it is what n.e(),
// HeaderGroup.getAllHeaders() and client.c.b.a(Header[]) carry.
package cz.msebera.android.httpclient;

public class Header extends s {

    public Header(String name, String value) {
        super(name, value);
    }
}
