/*
 * Wraps URLConnection, HttpURLConnection and WebView calls so that each one is logged and its URL,
 * streams, headers or page data are passed to CreativeInfoManager or SafeDKWebAppInterface under
 * one fixed package identifier, around the real platform call. When urlConnectionGetInputStream
 * gets back a stream of type f for an HTTP connection, it stores that stream in the shared map
 * NetworkBridge.a, keyed by the connection. httpUrlConnectionDisconnect later removes that entry,
 * so the pairing only has an effect when the input-stream call comes before disconnect.
 */
package com.safedk.android.internal.partials;

import android.webkit.WebView;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.internal.SafeDKWebAppInterface;
import com.safedk.android.internal.f;
import com.safedk.android.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

public class BrazeNetworkBridge {

    /**
     * Reads the URL and header fields before opening the stream, then returns whatever
     * CreativeInfoManager.a gives back for the stream instead of the raw stream, so the caller can
     * receive a different InputStream object.
     */
    public static InputStream urlConnectionGetInputStream(URLConnection thiz) throws IOException {
        Logger.d("BrazeNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/BrazeNetworkBridge;->urlConnectionGetInputStream(Ljava/net/URLConnection;)Ljava/io/InputStream;");

        String url = thiz.getURL().toString();
        Logger.d("SafeDKNetwork", "urlConnectionGetInputStream : " + url);

        // Headers are captured before getInputStream so that they travel with the stream into
        // CreativeInfoManager.a below.
        Map<String, List<String>> headerFields = thiz.getHeaderFields();

        // A failure is logged and rethrown, as getInputStream itself would throw it.
        InputStream in = null;
        try {
            in = thiz.getInputStream();
        } catch (Throwable e) {
            Logger.d("SafeDKNetwork", "Exception in urlConnectionGetInputStream : " + e.getMessage());
            throw e;
        }

        InputStream result = CreativeInfoManager.a("com.appboy", url, in, headerFields);

        // Only an HTTP connection whose returned stream is of type f is recorded. Other connection
        // or stream types skip the map and are returned as they are.
        if ((thiz instanceof HttpURLConnection) && (result instanceof f)) {
            Logger.d("SafeDKNetwork", "following HttpURLConnection:" + thiz + " and stream: " + result);
            f safedkStream = (f) result;
            HttpURLConnection hUC = (HttpURLConnection) thiz;
            // The map entry is what httpUrlConnectionDisconnect looks up later to find this same
            // stream for the connection.
            NetworkBridge.a.put(hUC, safedkStream);
            safedkStream.a(hUC);
        }

        return result;
    }

    /**
     * The real output stream is obtained first, so if getOutputStream throws, the URL is never
     * read and CreativeInfoManager.a is not called.
     */
    public static OutputStream urlConnectionGetOutputStream(URLConnection thiz) throws IOException {
        Logger.d("BrazeNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/BrazeNetworkBridge;->urlConnectionGetOutputStream(Ljava/net/URLConnection;)Ljava/io/OutputStream;");

        OutputStream out = thiz.getOutputStream();
        String url = thiz.getURL().toString();

        Logger.d("SafeDKNetwork", "urlConnectionGetOutputStream url=" + url);

        return CreativeInfoManager.a("com.appboy", url, out);
    }

    /**
     * Only a code from 200 through 299 passes the body stream and headers to
     * CreativeInfoManager.a. For example, 204 takes that path, while 304 or 404 skip it. In every
     * case the code is returned unchanged, and the stream handed over here is not returned to the
     * caller.
     */
    public static int httpUrlConnectionGetResponseCode(HttpURLConnection thiz) throws IOException {
        Logger.d("BrazeNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/BrazeNetworkBridge;->httpUrlConnectionGetResponseCode(Ljava/net/HttpURLConnection;)I");

        int code = thiz.getResponseCode();

        if (code >= 200 && code < 300) {
            String url = thiz.getURL().toString();
            Logger.d("SafeDKNetwork", "httpUrlConnectionGetResponseCode url=" + url);

            CreativeInfoManager.a("com.appboy", url, thiz.getInputStream(), thiz.getHeaderFields());
        }

        return code;
    }

    /**
     * Removes this connection's entry from NetworkBridge.a and, if a stream was stored, calls a()
     * on it before the real disconnect.
     */
    public static void httpUrlConnectionDisconnect(HttpURLConnection thiz) {
        Logger.d("BrazeNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/BrazeNetworkBridge;->httpUrlConnectionDisconnect(Ljava/net/HttpURLConnection;)V");
        // Any Throwable from the map lookup or from a() is swallowed, so the disconnect below
        // always runs.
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

    /**
     * Reports the URL and the view to NetworkBridge and SafeDKWebAppInterface before the page load
     * starts.
     */
    public static void webviewLoadUrl(WebView thiz, String url) {
        Logger.d("BrazeNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/BrazeNetworkBridge;->webviewLoadUrl(Landroid/webkit/WebView;Ljava/lang/String;)V");
        Logger.d("SafeDKNetwork", "webviewLoadUrl. url: " + url + ", WebView address : " + thiz.toString());
        NetworkBridge.logWebviewLoadURLRequest("com.appboy", thiz, url);
        SafeDKWebAppInterface.a("com.appboy", thiz, url);
        thiz.loadUrl(url);
    }
    /**
     * Passes the raw page data, not a URL, to both reporting calls. This CreativeInfoManager.a
     * overload takes the package identifier last, unlike the network methods.
     */
    public static void webviewLoadDataWithBaseURL(WebView thiz, String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        Logger.d("BrazeNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/BrazeNetworkBridge;->webviewLoadDataWithBaseURL(Landroid/webkit/WebView;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
        Logger.d("SafeDKNetwork", "webviewLoadDataWithBaseURL: " +  baseUrl + ", WebView address : " + thiz.toString());
        CreativeInfoManager.a(baseUrl, data, thiz, "com.appboy");
        SafeDKWebAppInterface.a("com.appboy", thiz, data);
        thiz.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

}
