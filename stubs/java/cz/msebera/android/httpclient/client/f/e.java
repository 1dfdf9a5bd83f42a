// Stand-in for a type of the repackaged Apache HttpClient 4.x (cz.msebera.android.httpclient,
// obfuscated names) used by client/c/h.java and client/c/j.java: URLEncodedUtils. a(entity) reads
// the parameters of a form-urlencoded body; parse and format read and write "a=1&b=2" text (also
// used by the URI builder c and the form entity client.b.a).
package cz.msebera.android.httpclient.client.f;

import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.j;
import cz.msebera.android.httpclient.s;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class e {
    // The parameters of a form-urlencoded entity; empty for any other entity.
    public static List<s> a(j entity) throws IOException {
        ContentType contentType = ContentType.get(entity);
        if (contentType == null || !contentType.getMimeType().equals(ContentType.APPLICATION_FORM_URLENCODED.getMimeType())) {
            return new ArrayList<>();
        }
        Charset charset = contentType.getCharset() != null ? contentType.getCharset() : cz.msebera.android.httpclient.f.d.a;
        InputStream in = entity.getContent();
        if (in == null) {
            return new ArrayList<>();
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        return parse(new String(body.toByteArray(), charset), charset);
    }

    // "a=1&b" -> [a=1, b=null]; names and values are percent-decoded ('+' is a space) in charset
    public static List<s> parse(String text, Charset charset) {
        List<s> params = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            return params;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            if (eq < 0) {
                params.add(new s(decode(pair, charset), null));
            } else {
                params.add(new s(decode(pair.substring(0, eq), charset), decode(pair.substring(eq + 1), charset)));
            }
        }
        return params;
    }

    // the reverse of parse: percent-encoded in charset, joined with '&'
    public static String format(List<s> params, Charset charset) {
        StringBuilder text = new StringBuilder();
        for (s param : params) {
            if (text.length() > 0) {
                text.append('&');
            }
            try {
                text.append(URLEncoder.encode(param.getName(), charset.name()));
                if (param.getValue() != null) {
                    text.append('=').append(URLEncoder.encode(param.getValue(), charset.name()));
                }
            } catch (UnsupportedEncodingException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return text.toString();
    }

    private static String decode(String text, Charset charset) {
        try {
            return URLDecoder.decode(text, charset.name());
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // a malformed escape such as "%zz" is kept as it is
            return text;
        }
    }
}
