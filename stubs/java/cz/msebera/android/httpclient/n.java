// Stand-in for a type of the repackaged Apache HttpClient 4.x (cz.msebera.android.httpclient,
// obfuscated names) used by client/c/h.java and client/c/j.java: HttpRequest: h() is the request
// line, e() all headers, d() the protocol version.
package cz.msebera.android.httpclient;

public interface n {
    u h();

    Header[] e();

    ProtocolVersion d();
}
