// Stand-in for a type of the repackaged Apache HttpClient 4.x (cz.msebera.android.httpclient,
// obfuscated names) used by client/c/h.java and client/c/j.java: ContentType, the MIME type and
// charset read from an entity's Content-Type value.
package cz.msebera.android.httpclient.entity;

import cz.msebera.android.httpclient.j;

import java.nio.charset.Charset;
import java.util.Locale;

public class ContentType {
    public static final ContentType APPLICATION_FORM_URLENCODED =
            new ContentType("application/x-www-form-urlencoded", cz.msebera.android.httpclient.f.d.a);

    private final String mimeType;
    private final Charset charset;

    ContentType(String mimeType, Charset charset) {
        this.mimeType = mimeType;
        this.charset = charset;
    }

    // null when there is no entity or it has no content type
    public static ContentType get(j entity) {
        if (entity == null || entity.getContentType() == null) {
            return null;
        }
        String[] parts = entity.getContentType().split(";");
        String mimeType = parts[0].trim().toLowerCase(Locale.ROOT);
        if (mimeType.isEmpty()) {
            return null;
        }
        Charset charset = null;
        for (int index = 1; index < parts.length; index++) {
            String part = parts[index].trim();
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).trim().equalsIgnoreCase("charset")) {
                String name = part.substring(eq + 1).trim().replace("\"", "");
                try {
                    charset = Charset.forName(name);
                } catch (IllegalArgumentException e) {
                    // unknown charset: left unset
                }
            }
        }
        return new ContentType(mimeType, charset);
    }

    public String getMimeType() {
        return mimeType;
    }

    public Charset getCharset() {
        return charset;
    }
}
