package com.safedk.android.internal.partials;

import android.webkit.WebView;

import com.safedk.android.internal.f;
import com.safedk.android.utils.Logger;

import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared by the network partials: the tracked stream of each open connection, from its input
 * stream until its disconnect.
 */
public class NetworkBridge {
    /**
     * ConcurrentHashMap rejects null keys and values and allows access from several threads
     * without locking.
     */
    public static Map<HttpURLConnection, f> a = new ConcurrentHashMap<HttpURLConnection, f>();

    static void logWebviewLoadURLRequest(String sdkPackage, WebView view, String url) {
        // view is not used; only the package and the url are logged.
        Logger.d("SafeDKNetwork", "webview load url request, sdk: " + sdkPackage + ", url: " + url);
    }
}
