/*
 * Runs the Braze and Sentry network bridges against a LocalServer and a Robolectric WebView, and
 * the Sentry files bridge against a cache file. It checks that the bridges pass on the platform's
 * streams, response codes and loads. It also checks that each input stream is the one found under
 * its connection in NetworkBridge.a until disconnect removes it.
 */
package com.safedk.android.internal.partials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import com.safedk.android.internal.f;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testsupport.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class PartialsTest {
    @Test
    public void networkBridgesPassTheStreamsAndFollowTheConnectionUntilDisconnect() throws Exception {
        try (LocalServer server = new LocalServer().serve("/track", "tracked")) {
            HttpURLConnection braze = (HttpURLConnection) new URL(server.url("/track")).openConnection();
            braze.setDoOutput(true);
            // The body must be written and closed before the input stream is asked for, because
            // getInputStream sends the request.
            try (OutputStream out = BrazeNetworkBridge.urlConnectionGetOutputStream(braze)) {
                out.write("event".getBytes("UTF-8"));
            }
            InputStream in = BrazeNetworkBridge.urlConnectionGetInputStream(braze);
            assertTrue(in instanceof f);
            assertSame(in, NetworkBridge.a.get(braze));
            assertEquals("tracked", new String(in.readAllBytes(), "UTF-8"));
            // LocalServer records a request before it answers, so once the response has been read
            // the body is there to check.
            assertEquals("event", new String(server.requests.get(0).body, "UTF-8"));
            BrazeNetworkBridge.httpUrlConnectionDisconnect(braze);
            assertFalse(NetworkBridge.a.containsKey(braze));

            HttpURLConnection sentry = (HttpURLConnection) new URL(server.url("/track")).openConnection();
            // Here the response code is asked for first, so the input stream is fetched after the
            // request has already gone out.
            assertEquals(200, SentryNetworkBridge.httpUrlConnectionGetResponseCode(sentry));
            InputStream sentryIn = SentryNetworkBridge.urlConnectionGetInputStream(sentry);
            assertSame(sentryIn, NetworkBridge.a.get(sentry));
            SentryNetworkBridge.httpUrlConnectionDisconnect(sentry);
            assertFalse(NetworkBridge.a.containsKey(sentry));

            // No context serves /missing, so the server answers 404 and getInputStream throws;
            // both bridges must pass the IOException on.
            HttpURLConnection missing = (HttpURLConnection) new URL(server.url("/missing")).openConnection();
            assertThrows(IOException.class, () -> BrazeNetworkBridge.urlConnectionGetInputStream(missing));
            assertThrows(IOException.class, () -> SentryNetworkBridge.urlConnectionGetInputStream(missing));
        }

        // Robolectric's WebView shadow records the URL and data it is given, so these checks show
        // that both load calls are forwarded unchanged.
        WebView view = new WebView(RuntimeEnvironment.getApplication());
        BrazeNetworkBridge.webviewLoadUrl(view, "https://example.com/iam");
        assertEquals("https://example.com/iam", shadowOf(view).getLastLoadedUrl());
        BrazeNetworkBridge.webviewLoadDataWithBaseURL(view, "https://example.com/", "<p>hi</p>", "text/html", "UTF-8", null);
        assertEquals("<p>hi</p>", shadowOf(view).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void filesBridgeWritesAndReadsTheRealFile() throws Exception {
        // The two bridges open the file once by File and once by path, so the round trip shows
        // both reach the same real file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "envelope");
        try (FileOutputStream out = SentryFilesBridge.fileOutputStreamCtor(file)) {
            out.write("crash".getBytes("UTF-8"));
        }
        try (FileInputStream in = SentryFilesBridge.fileInputStreamCtor(file.getPath())) {
            assertEquals("crash", new String(in.readAllBytes(), "UTF-8"));
        }
    }
}
