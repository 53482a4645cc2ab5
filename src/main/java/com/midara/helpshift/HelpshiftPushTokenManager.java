/*
 * Stores the Firebase push token in default shared preferences and registers it with Helpshift on
 * a background thread. handleTokenRefresh saves the token under "hsFcmToken", which
 * getFcmTokenFromPrefs reads back. It then calls Helpshift.registerPushToken and records the
 * outcome in the "helpshiftSentTokenToServer" flag. Every attempt that passes the activity checks
 * ends with a local "helpshiftRegistrationComplete" broadcast, whether it succeeded or failed.
 */
package com.midara.helpshift;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.Nornetia.Android.ClawActivityCommon;
import com.helpshift.Helpshift;

public class HelpshiftPushTokenManager
{
    public static String getFcmTokenFromPrefs(Context context)
    {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns null when no token has been saved.
        return sharedPrefs.getString("hsFcmToken", null);
    }

    public static void handleTokenRefresh(final String token)
    {
        // Without a live activity the refresh is dropped entirely: nothing is saved, registered or
        // broadcast.
        if(null==ClawActivityCommon.mActivity)
            return;
        
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Context context = ClawActivityCommon.mActivity;
                // The activity is checked again inside the thread because the static reference may
                // have been cleared after the thread was started.
                if(null==context)
                    return;

                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

                try
                {
                    // A null or empty token clears the flag and leaves any stored token unchanged.
                    if (token != null && !token.isEmpty())
                    {
                        HelpshiftBridge.Log("Helpshift FCM Registration Token Complete: " + token);

                        // The token is saved before registering. If registration throws, the token
                        // stays stored while the catch block sets the flag to false.
                        saveToken(context.getApplicationContext(), token);

                        // Send the token to the Helpshift server
                        sendFCMTokenToHelpshift(token);

                        // Remember that the token was sent to Helpshift.
                        sharedPrefs.edit().putBoolean("helpshiftSentTokenToServer", true).commit();
                    }
                    else
                    {
                        // Save the fact that we don't have a token set in Helpshift.
                        sharedPrefs.edit().putBoolean("helpshiftSentTokenToServer", false).commit();
                    }
                }
                catch (Exception e)
                {
                    // Save the fact that we don't have a token set in Helpshift.
                    sharedPrefs.edit().putBoolean("helpshiftSentTokenToServer", false).commit();
                    e.printStackTrace();
                }

                // Notify UI that registration is complete, success or not.
                Intent registrationComplete = new Intent("helpshiftRegistrationComplete");
                // The broadcast is sent even after a failure. Listeners must read the flag to
                // learn the outcome.
                LocalBroadcastManager.getInstance(context).sendBroadcast(registrationComplete);
            }
        });
        thread.start();
    }

    private static void sendFCMTokenToHelpshift(String token)
    {
        Helpshift.registerPushToken(token);
    }

    private static void saveToken(Context context, String token)
    {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously; here it runs on the background thread started by
        // handleTokenRefresh.
        sharedPrefs.edit().putString("hsFcmToken", token).commit();
    }
}
