package com.norlania.appsflyer;

import android.content.Context;

import com.Nornetia.Android.ClawActivityCommon;
import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Its presence alone enables uninstall tracking in AppsFlyer.reportLaunch, which looks this class
 * up by name.
 */
public class AppsflyerMessagingService extends FirebaseMessagingService {

    // -------------------------
    //  appsflyer uninstall tracking
    // -------------------------

    @Override
    public void onNewToken(String token) {
        handleTokenRefresh(token);
    }

    public static void handleTokenRefresh(String token) {
        // Tokens that arrive before the game activity exists are dropped here, not saved. They are
        // only recovered if the token is refreshed later.
        if (ClawActivityCommon.mActivity == null || token == null || token.isEmpty()) {
            return;
        }

        Context context = ClawActivityCommon.mActivity.getApplicationContext();

        if (context != null) {
            // Saved so that the next reportLaunch can resend it once the SDK is initialised.
            AppsFlyer.saveToken(context, token);
            AppsFlyer.sendTokenToServer(context, token);
        }
    }

}
