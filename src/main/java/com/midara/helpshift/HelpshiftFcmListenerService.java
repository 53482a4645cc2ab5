/*
 * Receives Firebase Cloud Messaging callbacks and routes them to the Helpshift integration. New
 * tokens go to HelpshiftPushTokenManager, and data messages whose "origin" field is "helpshift" go
 * to HelpshiftBridge.handlePush. The logic sits in static handlers that take the token, or the
 * message and context, as explicit arguments.
 */
package com.midara.helpshift;

import android.app.Application;
import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class HelpshiftFcmListenerService extends FirebaseMessagingService
{
    @Override
    public void onNewToken(String token)
    {
        handleNewTokenReceived(token);
    }

    public static void handleNewTokenReceived(String token)
    {
        HelpshiftBridge.Log("HelpshiftFcmListenerService onNewToken " + token);
        HelpshiftPushTokenManager.handleTokenRefresh(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        // The application object serves as both the context argument and the application argument.
        handleMessageReceived(remoteMessage, getApplication(), getApplication());
    }

    public static void handleMessageReceived(RemoteMessage remoteMessage, Context context, Application application)
    {
        HelpshiftBridge.Log("HelpshiftFcmListenerService onMessageReceived ");
 
        Map<String, String> data = remoteMessage.getData();
        // Messages with no data payload are dropped after the log line, and so are messages from
        // any other origin.
        if (data != null && data.size() > 0)
        {
            HelpshiftBridge.Log("HelpshiftGc Message data payload: " + data);
 
            String origin = data.get("origin");
            if (origin != null && origin.equals("helpshift")){
                HelpshiftBridge.handlePush(context, data, application);
            }
        }
    }
}
