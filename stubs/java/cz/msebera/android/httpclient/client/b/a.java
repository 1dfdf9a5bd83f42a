// Stand-in for a type of the repackaged Apache HttpClient 4.x (cz.msebera.android.httpclient,
// obfuscated names) used by client/c/h.java and client/c/j.java: UrlEncodedFormEntity, a
// form-urlencoded body made from parameters, encoded in the given charset.
package cz.msebera.android.httpclient.client.b;

import cz.msebera.android.httpclient.client.f.e;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.s;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class a implements cz.msebera.android.httpclient.j {
    private final String contentType;
    private final byte[] content;

    public a(List<s> params, Charset charset) {
        this.contentType = ContentType.APPLICATION_FORM_URLENCODED.getMimeType() + "; charset=" + charset.name();
        // percent-encoded text is plain ASCII
        this.content = e.format(params, charset).getBytes(StandardCharsets.US_ASCII);
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public InputStream getContent() {
        return new ByteArrayInputStream(content);
    }
}
