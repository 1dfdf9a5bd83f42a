// Stand-in for a type of the repackaged Apache HttpClient 4.x (cz.msebera.android.httpclient,
// obfuscated names) used by client/c/h.java and client/c/j.java: ProtocolVersion, a protocol name
// with major and minor version, e.g. HTTP/1.1.
package cz.msebera.android.httpclient;

public class ProtocolVersion {
    private final String protocol;
    private final int major;
    private final int minor;

    public ProtocolVersion(String protocol, int major, int minor) {
        this.protocol = protocol;
        this.major = major;
        this.minor = minor;
    }

    @Override
    public String toString() {
        return protocol + "/" + major + "." + minor;
    }
}
