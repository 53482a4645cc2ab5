// Stand-in for SafeDK's WebView watcher (not served): logs what an SDK loads into a WebView.
package com.safedk.android.internal;

import android.webkit.WebView;
import com.safedk.android.utils.Logger;

public class SafeDKWebAppInterface {
    public static void a(String sdkPackage, WebView view, String content) {
        Logger.d("SafeDKNetwork", sdkPackage + " loads into " + view + ": " + content);
    }
}
