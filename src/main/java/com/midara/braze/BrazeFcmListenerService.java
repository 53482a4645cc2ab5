/*
 * Receives FCM token refreshes and messages and forwards them to Braze. handleTokenRefresh and
 * handleMessageReceived are static so the bridge can call them without a service instance. A null
 * or empty token makes it fetch the current token from FirebaseMessaging. Registration with Braze
 * runs on a new thread, and exceptions there are swallowed.
 */
package com.midara.braze;

import android.content.Context;

import com.braze.Braze;
import com.braze.push.BrazeFirebaseMessagingService;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class BrazeFcmListenerService extends FirebaseMessagingService {

    @Override
	public void onNewToken(final String newToken){
        handleTokenRefresh(newToken, this);
    }

    public static void handleTokenRefresh(final String refreshedToken, Context context){

        // Any context will do, the service's too, so a refresh with no activity is not dropped.
        if(context == null)
            return;

        // Only the application context is captured by the background thread and callback.
        context = context.getApplicationContext();
        final Context ctx = context;

        if(ctx == null)
            return;

        Thread asyncThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // Null or empty means the caller had no token, as when
                    // initializePushNotifications passes null, so the current token is requested
                    // asynchronously.
                    if(refreshedToken == null || refreshedToken.isEmpty()) {

                        FirebaseMessaging.getInstance().getToken()
                                .addOnCompleteListener(new OnCompleteListener<String>() {
                                    @Override
                                    public void onComplete(Task<String> task) {
                                        // A failed fetch is dropped; nothing here retries it.
                                        if (!task.isSuccessful()) {
                                            return;
                                        }

                                        try {
                                            // Get new FCM registration token
                                            String token = task.getResult();

                                            com.braze.Braze.getInstance(ctx).setRegisteredPushToken(token);

                                        } catch (Exception e) {
                                        }

                                    }
                                });
                    }
                    else {
                        com.braze.Braze.getInstance(ctx).setRegisteredPushToken(refreshedToken);
                    }
                }catch(Exception e){
                }

            }
        });

        asyncThread.start();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        handleMessageReceived(remoteMessage, BrazeFcmListenerService.this);

     }

    public static void handleMessageReceived(RemoteMessage remoteMessage, Context context){
        final Map<String, String> data = remoteMessage.getData();
        // Only messages with a data payload reach Braze; messages without data are ignored here.
        if (data != null && data.size() > 0 ) {

            // Pass messages with a data payload to Braze
            if(context != null) {
                BrazeFirebaseMessagingService.handleBrazeRemoteMessage(context, remoteMessage);
            }

        }
    }

}
