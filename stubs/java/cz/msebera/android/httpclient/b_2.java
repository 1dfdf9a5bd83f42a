// Stand-in for a type of the repackaged Apache HttpClient 4.x (cz.msebera.android.httpclient,
// obfuscated names) used by client/c/h.java and client/c/j.java: Consts; a is UTF-8, the request
// builder's and the URI builder's default charset.
package cz.msebera.android.httpclient;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class b_2 {
    public static final Charset a = StandardCharsets.UTF_8;
}
