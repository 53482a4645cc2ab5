/*
 * Sends log lines to native code through a single native log call, with d, i, w and e mapped to
 * the android.util.Log level constants. The throwable overload appends the stack trace on a new
 * line. getLog fetches log bytes from native code.
 */
package com.midara.sentry;

public class Log {
    public static native void log(int level, String tag, String message);

    //#region Public (Matches Android Log class)
    public static void d(String tag, String message) {
        Log.log(android.util.Log.DEBUG, tag, message);
    }

    public static void i(String tag, String message) {
        Log.log(android.util.Log.INFO, tag, message);
    }

    public static void w(String tag, String message) {
        Log.log(android.util.Log.WARN, tag, message);
    }

    public static void e(String tag, String message) {
        Log.log(android.util.Log.ERROR, tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        String stackTrace = SentryActivity.getStackTrace(throwable);
        Log.log(android.util.Log.ERROR, tag, message + "\n" + stackTrace);
    }
    //#endregion

    public static native byte[] getLog();
}
