// Stand-in for a type of the repackaged Apache HttpClient 4.x (cz.msebera.android.httpclient,
// obfuscated names) used by client/c/h.java and client/c/j.java: protocol.HTTP; a is ISO-8859-1,
// the default charset of form bodies.
package cz.msebera.android.httpclient.f;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class d {
    public static final Charset a = StandardCharsets.ISO_8859_1;
}
