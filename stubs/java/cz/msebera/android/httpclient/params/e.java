// Stand-in for a type of the repackaged Apache HttpClient 4.x (cz.msebera.android.httpclient,
// obfuscated names) used by client/c/h.java and client/c/j.java: HttpProtocolParams; b(params) is
// getVersion: the version stored under "http.protocol.version" in a request's params (client.c.b.g()),
// else HTTP/1.1.
package cz.msebera.android.httpclient.params;

import cz.msebera.android.httpclient.ProtocolVersion;

import java.util.Map;

public class e {
    public static ProtocolVersion b(Map<String, Object> params) {
        Object version = params != null ? params.get("http.protocol.version") : null;
        if (version instanceof ProtocolVersion) {
            return (ProtocolVersion) version;
        }
        return new ProtocolVersion("HTTP", 1, 1);
    }
}
