// Stand-in for SafeDK's CreativeInfoManager (not served): passes the streams and calls through
// unchanged and logs them. Network input streams come back wrapped in com.safedk.android.internal.f,
// which hands the bytes through as they are, so the bridges can follow the connection.
package com.safedk.android.analytics.brandsafety.creatives;

import android.webkit.WebView;
import com.safedk.android.internal.f;
import com.safedk.android.utils.Logger;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

public class CreativeInfoManager {
    public static InputStream a(String sdkPackage, String url, InputStream in, Map<String, List<String>> headers) {
        Logger.d("SafeDKNetwork", sdkPackage + " reads " + url);
        return in == null ? null : new f(in);
    }

    public static OutputStream a(String sdkPackage, String url, OutputStream out) {
        Logger.d("SafeDKNetwork", sdkPackage + " writes " + url);
        return out;
    }

    public static FileOutputStream a(String sdkPackage, String path, FileOutputStream out) {
        Logger.d("SafeDKFiles", sdkPackage + " writes " + path);
        return out;
    }

    public static void a(String sdkPackage, FileInputStream in, String path) {
        Logger.d("SafeDKFiles", sdkPackage + " reads " + path);
    }

    public static void a(String baseUrl, String data, WebView view, String sdkPackage) {
        Logger.d("SafeDKNetwork", sdkPackage + " loads data into a WebView at " + baseUrl);
    }
}
