// Stand-in for Braze android-sdk-ui 30.4.0 (served, but its resources do not compile with the build's
// aapt): shows a Braze push (data with "_ab" set) through the custom notification factory.
package com.braze.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import com.braze.Braze;
import com.braze.IBrazeNotificationFactory;
import com.braze.configuration.BrazeConfigurationProvider;
import com.braze.models.push.BrazeNotificationPayload;
import com.google.firebase.messaging.RemoteMessage;
import java.util.Map;

public class BrazeFirebaseMessagingService {
    /** Returns whether the message was a Braze push. */
    public static boolean handleBrazeRemoteMessage(Context context, RemoteMessage message) {
        Map<String, String> data = message.getData();
        if (!"true".equals(data.get("_ab"))) return false;
        Bundle extras = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet()) extras.putString(entry.getKey(), entry.getValue());
        IBrazeNotificationFactory factory = Braze.getCustomBrazeNotificationFactory();
        // With no custom factory, this stub shows nothing. Braze falls back to its default
        // notification factory instead.
        if (factory == null) return true;
        Notification notification = factory.createNotification(new BrazeNotificationPayload(extras, BrazeNotificationPayload.getAttachedBrazeExtras(extras), context,
                new BrazeConfigurationProvider(context)));
        if (notification != null)
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify("braze", data.hashCode(), notification);
        return true;
    }
}
