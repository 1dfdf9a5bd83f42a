/*
 * Copies an existing HTTP request into mutable fields and then rebuilds an equivalent request,
 * optionally with a new URI. a(n) reads the method, version, headers, body, URI and config; a
 * form-encoded body or, failing that, the URI's query string is lifted into a parameter list. a()
 * puts those parameters back, into the query for most methods or into a new form body for a POST
 * or PUT without a body, and picks a request class by whether a body exists. Callers chain a(n),
 * optionally a(URI), then a().
 */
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

public class j {
    /**
     * Charset used in a() to encode parameters into either the query or a new form body.
     */
    private Charset charset = b_2.a;
    private cz.msebera.android.httpclient.j entity;
    private cz.msebera.android.httpclient.client.a.a config;
    private HeaderGroup headerGroup;
    private String method;
    private List<s> parameters;
    private ProtocolVersion version;
    private URI uri;

    /**
     * Request class used when the rebuilt request carries a body; it reports the stored method as
     * its name.
     */
    static class a extends e {
        private final String method;

        a(String method) {
            this.method = method;
        }

        @Override
        public String a() {
            return this.method;
        }
    }

    /**
     * Request class used when the rebuilt request has no body; it reports the stored method as its
     * name.
     */
    static class b extends h {
        private final String method;

        b(String method) {
            this.method = method;
        }

        @Override
        public String a() {
            return this.method;
        }
    }

    j(String method) {
        this.method = method;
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
            this.method = request.h().getMethod();
            this.version = request.h().getProtocolVersion();
            if (this.headerGroup == null) {
                this.headerGroup = new HeaderGroup();
            }
            // Clearing first drops headers left by any earlier copy before the request's own
            // headers are set.
            this.headerGroup.clear();
            this.headerGroup.setHeaders(request.e());
            // Parameters and entity are reset so values from an earlier copy cannot leak into this
            // one.
            this.parameters = null;
            this.entity = null;
            if (request instanceof k) {
                cz.msebera.android.httpclient.j entity = ((k) request).c();
                ContentType contentType = ContentType.get(entity);
                // A body with no content type, or with any MIME type other than form URL-encoded,
                // is kept unchanged.
                if (contentType == null || !contentType.getMimeType().equals(ContentType.APPLICATION_FORM_URLENCODED.getMimeType())) {
                    this.entity = entity;
                } else {
                    // Form bodies are turned into parameters; an unreadable body is kept as the entity
                    try {
                        List<s> params = cz.msebera.android.httpclient.client.f.e.a(entity);
                        // An empty form leaves parameters null, so the query parameters below can
                        // still be taken from the URI.
                        if (!params.isEmpty()) {
                            this.parameters = params;
                        }
                    } catch (IOException e) {
                        this.entity = entity;
                    }
                }
            }
            if (request instanceof i) {
                result = ((i) request).k();
            } else {
                // Without a URI accessor the target is parsed from the request line, and
                // URI.create throws IllegalArgumentException if that text is not a valid URI.
                result = URI.create(request.h().getUri());
            }
            cz.msebera.android.httpclient.client.f.c uriBuilder = new cz.msebera.android.httpclient.client.f.c(result);
            // Query parameters are only taken when the body gave none, so form fields and a query
            // string are never merged. For example, GET /search?q=x yields parameters [q=x], and
            // b() is then called on the builder before the URI is rebuilt.
            if (this.parameters == null) {
                List<s> queryParams = uriBuilder.f();
                if (!queryParams.isEmpty()) {
                    this.parameters = queryParams;
                    uriBuilder.b();
                } else {
                    this.parameters = null;
                }
            }
            try {
                this.uri = uriBuilder.a();
            } catch (URISyntaxException e) {
                // If rebuilding fails, the URI is kept exactly as the request had it.
                this.uri = result;
            }
            if (request instanceof d) {
                this.config = ((d) request).b_();
            } else {
                this.config = null;
            }
        }
        return this;
    }

    public j a(URI uri) {
        this.uri = uri;
        return this;
    }

    public i a() {
        h result;
        // With no URI set, the rebuilt request targets "/".
        URI uri = this.uri != null ? this.uri : URI.create("/");
        cz.msebera.android.httpclient.j entityCopy = this.entity;
        if (this.parameters != null && !this.parameters.isEmpty()) {
            // Parameters go into the query when a body already exists or the method is neither
            // POST nor PUT; a POST or PUT with no body gets them as a new form entity built with
            // the charset. For example, a copied form POST (parameters set, entity null) comes
            // back as a POST with a fresh form body.
            if (entityCopy != null || (!"POST".equalsIgnoreCase(this.method) && !"PUT".equalsIgnoreCase(this.method))) {
                try {
                    // On a URISyntaxException the parameters are not added and the URI stays as it
                    // was.
                    uri = new cz.msebera.android.httpclient.client.f.c(uri).a(this.charset).a(this.parameters).a();
                } catch (URISyntaxException e) {
                }
            } else {
                entityCopy = new cz.msebera.android.httpclient.client.b.a(this.parameters, this.charset);
            }
        }
        if (entityCopy == null) {
            result = new b(this.method);
        } else {
            e entityRequest = new a(this.method);
            entityRequest.a(entityCopy);
            result = entityRequest;
        }
        // A null version leaves h.d() to fall back to its derived default.
        result.a(this.version);
        result.a(uri);
        // Headers are only copied once a request has been read; a builder never given one adds
        // none.
        if (this.headerGroup != null) {
            result.a(this.headerGroup.getAllHeaders());
        }
        result.a(this.config);
        return result;
    }
}
