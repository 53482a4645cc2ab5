// Stand-in for SafeDK's tracked network stream (not served): hands the bytes through unchanged and
// remembers the connection it belongs to until a() lets it go.
package com.safedk.android.internal;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class f extends FilterInputStream {
    private HttpURLConnection connection;

    public f(InputStream in) {
        super(in);
    }

    public void a(HttpURLConnection connection) {
        this.connection = connection;
    }

    public void a() {
        connection = null;
    }
}
