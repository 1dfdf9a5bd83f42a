// Stand-in for a type of the repackaged Apache HttpClient 4.x (cz.msebera.android.httpclient,
// obfuscated names) used by client/c/h.java and client/c/j.java: RequestConfig. The code only
// stores and hands it on (client.c.d.b_(), h.a(config), j copies it), so it holds nothing.
package cz.msebera.android.httpclient.client.a;

public class a {
}
