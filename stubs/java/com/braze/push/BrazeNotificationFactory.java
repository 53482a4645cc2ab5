// Stand-in for Braze android-sdk-ui 30.4.0 (served, but its resources do not compile with the build's
// aapt): builds a push's notification from its title ("t"), message ("a") and the configured icon and
// channel.
package com.braze.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import androidx.core.app.NotificationCompat;
import com.braze.configuration.BrazeConfigurationProvider;
import com.braze.push.support.HtmlUtils;

public class BrazeNotificationFactory {
    public static final String DEFAULT_CHANNEL_ID = "com_appboy_default_notification_channel";
    private static final BrazeNotificationFactory instance = new BrazeNotificationFactory();

    public static BrazeNotificationFactory getInstance() {
        return instance;
    }

    public NotificationCompat.Builder populateNotificationBuilder(BrazeConfigurationProvider configuration, Context context, Bundle notificationExtras, Bundle brazeExtras) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(DEFAULT_CHANNEL_ID,
                configuration.getDefaultNotificationChannelName(), NotificationManager.IMPORTANCE_DEFAULT));
        int icon = configuration.getSmallNotificationIconResourceId();
        // The Braze factory also sets a tap intent, priority, images and any channel the push
        // names; this stub sets only icon, title, text and extras, so tapping opens nothing.
        return new NotificationCompat.Builder(context, DEFAULT_CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(HtmlUtils.getHtmlSpannedTextIfEnabled(notificationExtras.getString("t"), configuration))
                .setContentText(HtmlUtils.getHtmlSpannedTextIfEnabled(notificationExtras.getString("a"), configuration))
                .setExtras(brazeExtras)
                .setAutoCancel(true);
    }
}
