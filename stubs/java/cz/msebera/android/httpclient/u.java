// Stand-in for a type of the repackaged Apache HttpClient 4.x (cz.msebera.android.httpclient,
// obfuscated names) used by client/c/h.java and client/c/j.java: RequestLine (method, URI and
// protocol version of a request).
package cz.msebera.android.httpclient;

public interface u {
    String getMethod();

    ProtocolVersion getProtocolVersion();

    String getUri();
}
