/*
 * Wraps URLConnection and HttpURLConnection calls so that each is logged and its URL, streams and
 * headers go to CreativeInfoManager under one fixed package identifier, with the real call's
 * outcome passed back to the caller. An input stream of type f from an HTTP connection is stored
 * in the shared map NetworkBridge.a, keyed by the connection. httpUrlConnectionDisconnect removes
 * that entry and calls a() on it before disconnecting, so getInputStream must run first for the
 * pairing to matter.
 */
package com.safedk.android.internal.partials;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.internal.f;
import com.safedk.android.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

public class SentryNetworkBridge {
    /**
     * Returns the stream produced by CreativeInfoManager.a rather than the connection's own
     * stream, after capturing the URL and headers first.
     */
    public static InputStream urlConnectionGetInputStream(URLConnection thiz) throws IOException {
        Logger.d("SentryNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/SentryNetworkBridge;->urlConnectionGetInputStream(Ljava/net/URLConnection;)Ljava/io/InputStream;");

        String url = thiz.getURL().toString();
        Logger.d("SafeDKNetwork", "urlConnectionGetInputStream : " + url);

        Map<String, List<String>> headerFields = thiz.getHeaderFields();

        // A failed getInputStream is logged and its exception rethrown to the caller.
        InputStream in = null;
        try {
            in = thiz.getInputStream();
        } catch (Throwable e) {
            Logger.d("SafeDKNetwork", "Exception in urlConnectionGetInputStream : " + e.getMessage());
            throw e;
        }

        InputStream result = CreativeInfoManager.a("io.sentry", url, in, headerFields);

        // Registration happens only when both checks hold. Any other connection or stream type is
        // returned without touching NetworkBridge.a, so disconnect then finds nothing to clean up.
        if ((thiz instanceof HttpURLConnection) && (result instanceof f)) {
            Logger.d("SafeDKNetwork", "following HttpURLConnection:" + thiz + " and stream: " + result);
            f safedkStream = (f) result;
            HttpURLConnection hUC = (HttpURLConnection) thiz;
            NetworkBridge.a.put(hUC, safedkStream);
            safedkStream.a(hUC);
        }

        return result;
    }

    /**
     * getOutputStream runs before the URL is read, so if it fails, the exception reaches the
     * caller and nothing is reported.
     */
    public static OutputStream urlConnectionGetOutputStream(URLConnection thiz) throws IOException {
        Logger.d("SentryNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/SentryNetworkBridge;->urlConnectionGetOutputStream(Ljava/net/URLConnection;)Ljava/io/OutputStream;");

        OutputStream out = thiz.getOutputStream();

        String url = thiz.getURL().toString();

        Logger.d("SafeDKNetwork", "urlConnectionGetOutputStream url=" + url);

        return CreativeInfoManager.a("io.sentry", url, out);
    }

    public static int httpUrlConnectionGetResponseCode(HttpURLConnection thiz) throws IOException {
        Logger.d("SentryNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/SentryNetworkBridge;->httpUrlConnectionGetResponseCode(Ljava/net/HttpURLConnection;)I");

        int code = thiz.getResponseCode();

        // A code of 200 through 299, for example 201, sends the response stream and headers to
        // CreativeInfoManager.a. Codes outside that range, such as 500, return immediately. The
        // returned code is never altered.
        if (code >= 200 && code < 300) {
            String url = thiz.getURL().toString();
            Logger.d("SafeDKNetwork", "httpUrlConnectionGetResponseCode url=" + url);

            CreativeInfoManager.a("io.sentry", url, thiz.getInputStream(), thiz.getHeaderFields());
        }

        return code;
    }

    public static void httpUrlConnectionDisconnect(HttpURLConnection thiz) {
        Logger.d("SentryNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/SentryNetworkBridge;->httpUrlConnectionDisconnect(Ljava/net/HttpURLConnection;)V");
        // Errors from the map removal or from a() are caught and dropped so that thiz.disconnect()
        // is still reached.
        try{
            Logger.d("SafeDKNetwork", "httpUrlConnectionDisconnect");
            f stream =  NetworkBridge.a.remove(thiz);
            if (stream != null) {
                stream.a();
            }
        } catch (Throwable e){
        }
        thiz.disconnect();
    }
}
