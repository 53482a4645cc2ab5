/*
 * Receives Firebase Cloud Messaging events and passes the ones for Intercom to a shared Intercom
 * push client. For a token refresh, a non-empty token is sent straight to Intercom; a null or
 * empty token makes the code fetch the current token from Firebase first. Both paths run on a new
 * thread and need ClawActivityCommon.mActivity. Messages that carry data go to Intercom only when
 * the push client recognizes them, and the notification channels are created the first time such a
 * push arrives. The static methods let IntercomSDK and outside code reach this logic without a
 * service instance.
 */
package com.midara.intercomsdk;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import com.Nornetia.Android.ClawActivityCommon;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.intercom.android.sdk.push.IntercomPushClient;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class IntercomSDKFcmListenerService extends FirebaseMessagingService {

    /**
     * One push client, shared by the service instance and the static entry points.
     */
    private static final IntercomPushClient intercomPushClient = new IntercomPushClient();

    // channel id for actions notifications
    private static final String PUSHES_CHANNEL_ID = "intercom_actions_channel";
    private static final String PUSHES_CHANNEL_DESC = "Default Intercom notifications";

    // channel id for chat notifications
    private static final String CHAT_CHANNEL_ID = "intercom_chat_replies_channel";
    private static final String CHAT_CHANNEL_DESC = "Default Intercom notifications for chat replies";

    /**
     * Both channels use this display name; they differ only in id and description.
     */
    private static final String CHANNEL_NAME = "Default Notifications";

    /**
     * A token from Firebase goes through the same path as a refresh started by hand.
     */
    @Override
    public void onNewToken(String token) {
        handleTokenRefresh(token);
    }

    /**
     * Returns without doing anything if there is no activity or no application context. Any
     * exception on the worker thread is caught, so a failure does nothing visible.
     */
    public static void handleTokenRefresh(final String refreshedToken) {
        Activity activity = ClawActivityCommon.mActivity;
        if (activity == null) {
            return;
        }
        final Context ctx = activity.getApplicationContext();
        if (ctx == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Example: IntercomSDK.initializePushNotifications passes "", which takes the
                    // else branch and asks Firebase for the token.
                    if (refreshedToken != null && !refreshedToken.isEmpty()) {
                        intercomPushClient.sendTokenToIntercom(ClawActivityCommon.mActivity.getApplication(), refreshedToken);
                    } else {
                        // Firebase is initialized with the application context before getInstance
                        // is called.
                        FirebaseApp.initializeApp(ctx);
                        FirebaseMessaging.getInstance().getToken()
                                .addOnCompleteListener(new OnCompleteListener<String>() {
                                    @Override
                                    public void onComplete(Task<String> task) {
                                        // If the token task fails, nothing is sent.
                                        if (task.isSuccessful()) {
                                            try {
                                                String token = task.getResult();
                                                // Reads ClawActivityCommon.mActivity again when the
                                                // callback runs, not the activity captured when the
                                                // method was called.
                                                intercomPushClient.sendTokenToIntercom(ClawActivityCommon.mActivity.getApplication(), token);
                                            } catch (Exception e) {
                                            }
                                        }
                                    }
                                });
                    }
                } catch (Exception e) {
                }
            }
        }).start();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // The service's own application, so a push that arrives with no activity is still shown.
        handleMessageReceived(message, getApplication());
    }

    /**
     * Returns on empty data or a null application. Pushes that the Intercom client does not
     * recognize are ignored here.
     */
    public static void handleMessageReceived(RemoteMessage message, Application application) {
        Map<String, String> data = message.getData();
        if (data == null || data.size() <= 0) {
            return;
        }
        if (application == null) {
            return;
        }
        if (intercomPushClient.isIntercomPush(data)) {
            // Channels are created lazily. The flag is set only after creation succeeds, so a
            // failed attempt is tried again on the next push.
            if (!isChannelCreated) {
                createIntercomNotificationsChannelsForApplication(application);
            }
            intercomPushClient.handlePush(application, data);
        }
    }

    private static boolean isChannelCreated = false;

    public static void createIntercomNotificationsChannelsForApplication(Application application) {
        // Channels exist only from Android O (API 26) on. On older versions nothing is created and
        // the flag stays false, so each push calls this method again and it returns with nothing
        // done.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel actionsChannel = new NotificationChannel(PUSHES_CHANNEL_ID, CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT);

            actionsChannel.enableLights(true);
            actionsChannel.setShowBadge(true);
            actionsChannel.setLightColor(Color.WHITE);
            actionsChannel.setDescription(PUSHES_CHANNEL_DESC);
            actionsChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationChannel messagesChannel = new NotificationChannel(CHAT_CHANNEL_ID, CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT);

            messagesChannel.enableLights(true);
            messagesChannel.setShowBadge(true);
            messagesChannel.setLightColor(Color.WHITE);
            messagesChannel.setDescription(CHAT_CHANNEL_DESC);
            messagesChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            try {
                NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
                // Both channels are registered in one call.
                List<NotificationChannel> channels = Arrays.asList(actionsChannel, messagesChannel);
                manager.createNotificationChannels(channels);
                isChannelCreated = true;
            } catch (Exception e) {
            }
        }
    }

}
