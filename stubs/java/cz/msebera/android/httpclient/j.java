// Stand-in for a type of the repackaged Apache HttpClient 4.x (cz.msebera.android.httpclient,
// obfuscated names) used by client/c/h.java and client/c/j.java: HttpEntity, a request body
// (not client.c.j, the request builder). getContentType() is the Content-Type value, e.g.
// "application/x-www-form-urlencoded; charset=ISO-8859-1", or null; getContent() the body bytes.
package cz.msebera.android.httpclient;

import java.io.IOException;
import java.io.InputStream;

public interface j {
    String getContentType();

    InputStream getContent() throws IOException;
}
