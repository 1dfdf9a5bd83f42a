// Stand-in for a type of the repackaged Apache HttpClient 4.x (cz.msebera.android.httpclient,
// obfuscated names) used by client/c/h.java and client/c/j.java: HttpEntityEnclosingRequestBase,
// a request with a body; a(entity) is setEntity, c() getEntity.
package cz.msebera.android.httpclient.client.c;

import cz.msebera.android.httpclient.k;

public abstract class e extends h implements k {
    private cz.msebera.android.httpclient.j entity;

    @Override
    public cz.msebera.android.httpclient.j c() {
        return entity;
    }

    public void a(cz.msebera.android.httpclient.j entity) {
        this.entity = entity;
    }
}
