// Stand-in for a type of the repackaged Apache HttpClient 4.x (cz.msebera.android.httpclient,
// obfuscated names) used by client/c/h.java and client/c/j.java: Configurable; b_() is getConfig.
package cz.msebera.android.httpclient.client.c;

public interface d {
    cz.msebera.android.httpclient.client.a.a b_();
}
