/*
 * Reads single extras from an intent without letting failures escape. A malformed bundle clears
 * all the intent's extras, and any other runtime exception is only logged when DEBUG is on. In
 * both cases null or the given default is returned.
 */
package com.midara;

import android.content.Intent;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.util.Log;

public class IntentUtils
{
    private static final String TAG = "IntentUtils";
    private static final boolean DEBUG = false;

    private static void Log(String message)
    {
        if (DEBUG)
            Log.d(TAG, message);
    }

    public static String getStringExtra(Intent intent, String name)
    {
        Log("App UTILS");
        try {
            return intent.getStringExtra(name);
        } catch (BadParcelableException e) {
            Log("Couldn't get string extra: malformed intent.");
            // With the extras dropped, later reads on the same intent return defaults instead of
            // throwing again.
            intent.replaceExtras((Bundle)null);
        } catch (RuntimeException e) {
            Log("Couldn't get string extra.");
        }
        return null;
    }

    public static boolean getBooleanExtra(Intent intent, String name, boolean defaultValue)
    {
        try {
            return intent.getBooleanExtra(name, defaultValue);
        } catch (BadParcelableException e) {
            Log("Couldn't get boolean extra: malformed intent.");
            intent.replaceExtras((Bundle)null);
        } catch (RuntimeException e) {
            Log("Couldn't get boolean extra.");
        }
        return defaultValue;
    }
}
