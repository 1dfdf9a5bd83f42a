// Stand-in for a type of the repackaged Apache HttpClient 4.x (cz.msebera.android.httpclient,
// obfuscated names) used by client/c/h.java and client/c/j.java: HttpUriRequest; k() is getURI,
// a() getMethod.
package cz.msebera.android.httpclient.client.c;

import cz.msebera.android.httpclient.n;

import java.net.URI;

public interface i extends n {
    URI k();

    String a();
}
