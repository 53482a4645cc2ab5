/*
 * Records in private shared preferences that the launching intent marked instant-app data as
 * finished, and lets callers read or clear that flag. The flag is set only from an intent whose
 * origin extra equals the expected marker and whose finished extra is true; with no stored value,
 * reads give false. The overloads without arguments use the shared activity from
 * ClawActivityCommon, and do nothing or return false when it is null.
 */
package com.midara;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.Nornetia.Android.ClawActivity;
import com.Nornetia.Android.ClawActivityCommon;

public class InstantAppUtils
{
    private static final String TAG = "InstantAppUtils";
    private static final boolean DEBUG = false;

    private static final String PREFS_FILE = "instantAppPrefs";
    private static final String KEY_INSTANT_APP_FINISHED = "instantAppFinished";
    private static final String KEY_ORIGIN = "origin";
    private static final String ORIGIN = "instantApp";

    private static void log(String message)
    {
        if (DEBUG)
            Log.d(TAG, message);
    }

    /**
     * Extras are read through IntentUtils so a malformed intent yields null or false instead of
     * throwing; an intent without the flag never clears a stored true.
     */
    public static void checkIntentForInstantAppData(Activity activity)
    {
        log("Checking isInstantAppDataFinished start");

        Intent intent = activity.getIntent();
        if (intent != null)
        {
            String origin = IntentUtils.getStringExtra(intent, KEY_ORIGIN);

            if (origin != null && origin.equals(ORIGIN))
            {
                boolean isInstantAppDataFinished = IntentUtils.getBooleanExtra(intent, KEY_INSTANT_APP_FINISHED, false);
                if (isInstantAppDataFinished)
                {
                    storeIsInstantAppDataFinished(activity.getApplicationContext());
                }
            }
        }
    }

    public static void storeIsInstantAppDataFinished(Context context)
    {
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean(KEY_INSTANT_APP_FINISHED, true);
        // commit writes synchronously, so the flag is saved before the method returns.
        editor.commit();
        log("stored InstantAppDataFinished");
    }

    public static boolean getIsInstantAppDataFinished(Context context)
    {
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        boolean isInstantAppDataFinished = sharedPrefs.getBoolean(KEY_INSTANT_APP_FINISHED, false);

        log("Checking isInstantAppDataFinished: " + isInstantAppDataFinished);

        return isInstantAppDataFinished;
    }

    /**
     * Writes only when the flag is currently true, and removes the key rather than storing false,
     * so the getter falls back to its false default.
     */
    public static void resetIsInstantAppDataFinished(Context context)
    {
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        boolean currentPreferenceValue = sharedPrefs.getBoolean(KEY_INSTANT_APP_FINISHED, false);
        if (currentPreferenceValue)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.remove(KEY_INSTANT_APP_FINISHED);
            editor.commit();
            log("reset InstantAppDataFinished");
        }
    }

    public static void resetIsInstantAppDataFinished()
    {
        // mActivity may be null before an activity exists, in which case nothing is reset.
        Context context = ClawActivityCommon.mActivity;
        if (context != null)
        {
            resetIsInstantAppDataFinished(context.getApplicationContext());
        }
    }

    public static boolean getIsInstantAppDataFinished()
    {
        Context context = ClawActivityCommon.mActivity;
        if (context != null)
        {
            return getIsInstantAppDataFinished(context.getApplicationContext());
        }

        return false;
    }

    public static void checkIntentForInstantAppData()
    {
        final ClawActivity activity = ClawActivityCommon.mActivity;
        if (activity != null)
        {
            checkIntentForInstantAppData(activity);
        }
    }
}
