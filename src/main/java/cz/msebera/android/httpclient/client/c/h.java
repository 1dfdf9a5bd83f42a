/*
 * Base request type that builds its HTTP request line from a method name supplied by subclasses,
 * plus a URI, protocol version and config set through the a(...) setters. h() combines the three
 * line parts into a BasicRequestLine, and toString prints the same three parts separated by
 * spaces.
 */
package cz.msebera.android.httpclient.client.c;

import cz.msebera.android.httpclient.ProtocolVersion;
import cz.msebera.android.httpclient.message.BasicRequestLine;
import cz.msebera.android.httpclient.u;

import java.net.URI;

public abstract class h extends b implements d, i {
    private cz.msebera.android.httpclient.client.a.a config;
    private ProtocolVersion version;
    private URI uri;

    @Override
    public abstract String a();

    public void a(ProtocolVersion version) {
        this.version = version;
    }

    @Override
    public ProtocolVersion d() {
        // An explicitly set version wins; otherwise a default is derived from g() on every call,
        // so later changes behind g() are picked up.
        return this.version != null ? this.version : cz.msebera.android.httpclient.params.e.b(g());
    }

    @Override
    public URI k() {
        return this.uri;
    }

    @Override
    public u h() {
        String method = a();
        ProtocolVersion ver = d();
        URI uri = k();
        String path = null;
        if (uri != null) {
            path = uri.toASCIIString();
        }
        // A missing or empty URI becomes "/", so the request line always has a target.
        if (path == null || path.isEmpty()) {
            path = "/";
        }
        return new BasicRequestLine(method, path, ver);
    }

    @Override
    public cz.msebera.android.httpclient.client.a.a b_() {
        return this.config;
    }

    public void a(cz.msebera.android.httpclient.client.a.a config) {
        this.config = config;
    }

    public void a(URI uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return a() + " " + k() + " " + d();
    }
}
