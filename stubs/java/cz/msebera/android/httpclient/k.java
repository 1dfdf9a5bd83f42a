// Stand-in for a type of the repackaged Apache HttpClient 4.x (cz.msebera.android.httpclient,
// obfuscated names) used by client/c/h.java and client/c/j.java: HttpEntityEnclosingRequest, a
// request with a body: c() is its entity.
package cz.msebera.android.httpclient;

public interface k extends n {
    j c();
}
