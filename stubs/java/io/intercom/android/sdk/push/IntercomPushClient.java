// Stand-in for the Intercom SDK (not served whole), see Intercom: takes the device's push token, and
// shows an Intercom push (its data carries "receiver" = "intercom_sdk") as a notification on the
// channel its type names.
package io.intercom.android.sdk.push;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import java.util.Map;

public class IntercomPushClient {
    private static String token;

    public void sendTokenToIntercom(Application application, String token) {
        this.token = token;
    }

    public static String getToken() {
        return token;
    }

    public boolean isIntercomPush(Map<String, String> data) {
        return "intercom_sdk".equals(data.get("receiver"));
    }

    public void handlePush(Application application, Map<String, String> data) {
        String channel = "conversation_message".equals(data.get("intercom_push_type")) ? "intercom_chat_replies_channel" : "intercom_actions_channel";
        Notification notification = new Notification.Builder(application, channel)
                .setSmallIcon(application.getApplicationInfo().icon != 0 ? application.getApplicationInfo().icon : android.R.drawable.sym_def_app_icon)
                .setContentTitle(data.get("title"))
                .setContentText(data.get("body"))
                .build();
        ((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).notify("intercom", data.hashCode(), notification);
    }
}
