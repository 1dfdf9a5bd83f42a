package cz.msebera.android.httpclient.client.c;

import cz.msebera.android.httpclient.ProtocolVersion;
import cz.msebera.android.httpclient.b_2;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.k;
import cz.msebera.android.httpclient.message.HeaderGroup;
import cz.msebera.android.httpclient.n;
import cz.msebera.android.httpclient.s;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.List;

/**
 * Copies an existing request so it can be rebuilt, possibly with a different method type or
 * parameters.
 */
public class j {
    private Charset b = b_2.a;
    private cz.msebera.android.httpclient.j f;
    private cz.msebera.android.httpclient.client.a.a h;
    private HeaderGroup e_3;
    private String a_4;
    private List<s> g;
    private ProtocolVersion c;
    private URI d_3;

    static class a extends e {
        private final String c;

        a(String method) {
            this.c = method;
        }

        @Override
        public String a() {
            return this.c;
        }
    }

    static class b extends h {
        private final String c;

        b(String method) {
            this.c = method;
        }

        @Override
        public String a() {
            return this.c;
        }
    }

    j(String method) {
        this.a_4 = method;
    }

    j() {
        this(null);
    }

    public static j a(n request) {
        cz.msebera.android.httpclient.util.a.a(request, "HTTP request");
        return new j().b(request);
    }

    private j b(n request) {
        URI result;
        if (request != null) {
            this.a_4 = request.h().getMethod();
            this.c = request.h().getProtocolVersion();
            // The header group is reused and cleared before refilling, so no headers from an
            // earlier copy remain.
            if (this.e_3 == null) {
                this.e_3 = new HeaderGroup();
            }
            this.e_3.clear();
            this.e_3.setHeaders(request.e());
            this.g = null;
            this.f = null;
            if (request instanceof k) {
                cz.msebera.android.httpclient.j entity = ((k) request).c();
                ContentType contentType = ContentType.get(entity);
                // Only form-urlencoded bodies are parsed into parameters; a body with no content
                // type is kept as the entity.
                if (contentType == null || !contentType.getMimeType().equals(ContentType.APPLICATION_FORM_URLENCODED.getMimeType())) {
                    this.f = entity;
                } else {
                    // Form bodies are turned into parameters; an unreadable body is kept as the entity
                    try {
                        List<s> params = cz.msebera.android.httpclient.client.f.e.a(entity);
                        // An empty form leaves g null, so the query parameters below can still be
                        // taken from the URI.
                        if (!params.isEmpty()) {
                            this.g = params;
                        }
                    } catch (IOException e) {
                        this.f = entity;
                    }
                }
            }
            if (request instanceof i) {
                result = ((i) request).k();
            } else {
                result = URI.create(request.h().getUri());
            }
            cz.msebera.android.httpclient.client.f.c uriBuilder = new cz.msebera.android.httpclient.client.f.c(result);
            // URI query parameters are collected only when the body supplied none.
            if (this.g == null) {
                List<s> params2 = uriBuilder.f();
                if (!params2.isEmpty()) {
                    this.g = params2;
                    uriBuilder.b();
                } else {
                    this.g = null;
                }
            }
            try {
                this.d_3 = uriBuilder.a();
            } catch (URISyntaxException e2) {
                // If the rebuilt URI is invalid, the original URI is kept unchanged.
                this.d_3 = result;
            }
            if (request instanceof d) {
                this.h = ((d) request).b_();
            } else {
                this.h = null;
            }
        }
        return this;
    }

    public j a(URI uri) {
        this.d_3 = uri;
        return this;
    }

    public i a() {
        h result;
        // With no URI the request targets "/".
        URI uri = this.d_3 != null ? this.d_3 : URI.create("/");
        cz.msebera.android.httpclient.j entityCopy = this.f;
        if (this.g != null && !this.g.isEmpty()) {
            // Parameters go into the query when there is already a body or the method is not
            // POST/PUT. For a POST with no body they become a form entity instead.
            if (entityCopy != null || (!"POST".equalsIgnoreCase(this.a_4) && !"PUT".equalsIgnoreCase(this.a_4))) {
                try {
                    uri = new cz.msebera.android.httpclient.client.f.c(uri).a(this.b).a(this.g).a();
                } catch (URISyntaxException e) {
                }
            } else {
                entityCopy = new cz.msebera.android.httpclient.client.b.a(this.g, this.b);
            }
        }
        // Without an entity the request is built as b; with one, as a, which carries the entity.
        if (entityCopy == null) {
            result = new b(this.a_4);
        } else {
            e entityRequest = new a(this.a_4);
            entityRequest.a(entityCopy);
            result = entityRequest;
        }
        result.a(this.c);
        result.a(uri);
        // Headers are copied only when a source request supplied them.
        if (this.e_3 != null) {
            result.a(this.e_3.getAllHeaders());
        }
        result.a(this.h);
        return result;
    }
}
