/*
 * Stores the user's GDPR consent as one boolean in the default shared preferences. The overloads
 * that take no Context fall back to the application context of ClawActivityCommon.mActivity, which
 * must be non-null at that point.
 */
package com.midara.gdpr;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.Nornetia.Android.ClawActivityCommon;

public class GdprConsent {

    //region Constants

    private static final String GDPR_KEY = "gdprConsent";

    //endregion


    //region Public Methods

    public static boolean get(Context context) {
        // Returns false when nothing is stored, so a caller that must tell declined from never
        // asked has to check isSet first.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(GDPR_KEY, false);
    }

    public static boolean get() {
        return get(ClawActivityCommon.mActivity.getApplicationContext());
    }

    public static void set(Context context, boolean state) {
        // commit writes synchronously on the calling thread before returning.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(GDPR_KEY, state).commit();
    }

    public static void set(boolean state) {
        set(ClawActivityCommon.mActivity.getApplicationContext(), state);
    }

    public static boolean isSet(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).contains(GDPR_KEY);
    }

    public static boolean isSet() {
        return isSet(ClawActivityCommon.mActivity.getApplicationContext());
    }

    public static void clear() {
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ClawActivityCommon.mActivity.getApplicationContext()).edit();
        editor.remove(GDPR_KEY);

        // The removal is committed on a new thread, so isSet can still return true for a short
        // time after clear returns.
        new Thread(new Runnable() {
            @Override
            public void run() {
                editor.commit();
            }
        }).start();
    }

    //endregion
}
