// Stand-in for SafeDK's com.safedk.android.utils.Logger (not served): logs what the SafeDK bridges pass.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
