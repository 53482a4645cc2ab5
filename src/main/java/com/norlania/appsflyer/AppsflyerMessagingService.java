package com.norlania.appsflyer;

import android.content.Context;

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
        handleTokenRefresh(token, this);
    }

    public static void handleTokenRefresh(String token, Context serviceContext) {
        // Any context will do, the service's too, so a token that arrives before the game
        // activity exists is still saved.
        if (serviceContext == null || token == null || token.isEmpty()) {
            return;
        }

        Context context = serviceContext.getApplicationContext();

        if (context != null) {
            // Saved so that the next reportLaunch can resend it once the SDK is initialised.
            AppsFlyer.saveToken(context, token);
            AppsFlyer.sendTokenToServer(context, token);
        }
    }

}
