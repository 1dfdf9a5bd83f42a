/*
 * Checks what the chain j.a(request).a(uri).a() returns for requests built from anonymous
 * subclasses that only name their method. For a GET the copy is expected to keep the method and
 * the header, and to carry the original query string over onto the new URI. For a POST it is
 * expected to keep the form parameters in order. A POST with no body is expected to have its query
 * parameters turned into a UTF-8 form body, leaving the URI without the query.
 */
package cz.msebera.android.httpclient.client.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.k;
import cz.msebera.android.httpclient.s;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RequestCopyTest {

    @Test
    public void getIsCopiedWithHeadersAndQueryOntoNewUri() {
        // The anonymous subclass returns "GET" from a(), and the copy must report the same.
        h get = new h() {
            @Override
            public String a() {
                return "GET";
            }
        };
        get.a(URI.create("http://api.example/v1/games?id=42&name=a+b"));
        get.a(new Header[]{new Header("Cookie", "token=abc")});

        // The new URI has no query; the copy must take id=42&name=a+b from the original unchanged,
        // + sign included.
        i copy = j.a(get).a(URI.create("http://127.0.0.1:8080/v1/games")).a();

        assertEquals("GET", copy.a());
        assertEquals("http://127.0.0.1:8080/v1/games?id=42&name=a+b", copy.k().toString());
        assertEquals("token=abc", copy.e()[0].getValue());
    }

    @Test
    public void postFormBodyIsCopiedAsParameters() throws Exception {
        e post = new e() {
            @Override
            public String a() {
                return "POST";
            }
        };
        post.a(URI.create("http://paysdk.example/order"));
        List<s> form = new ArrayList<>();
        form.add(new s("goods", "gem pack"));
        form.add(new s("count", "3"));
        // A value with a space, sent as UTF-8; parsing the copy's body must give back both values
        // in their original order.
        post.a(new cz.msebera.android.httpclient.client.b.a(form, StandardCharsets.UTF_8));

        i copy = j.a(post).a(URI.create("http://127.0.0.1:8080/order")).a();

        assertEquals("POST", copy.h().getMethod());
        assertEquals("http://127.0.0.1:8080/order", copy.h().getUri());
        // The casts below need the copy to be a k.
        assertTrue(copy instanceof k);
        List<s> params = cz.msebera.android.httpclient.client.f.e.a(((k) copy).c());
        assertEquals(2, params.size());
        assertEquals("gem pack", params.get(0).getValue());
        assertEquals("3", params.get(1).getValue());

        // with no body, a POST's query parameters become a form body in UTF-8
        post = new e() {
            @Override
            public String a() {
                return "POST";
            }
        };
        post.a(URI.create("http://paysdk.example/order?goods=%E5%AE%9D%E7%9F%B3"));
        // No new URI here, so the copy keeps the original one but without its query.
        copy = j.a(post).a();
        assertEquals("http://paysdk.example/order", copy.h().getUri());
        assertEquals("宝石", cz.msebera.android.httpclient.client.f.e.a(((k) copy).c()).get(0).getValue());
    }
}
