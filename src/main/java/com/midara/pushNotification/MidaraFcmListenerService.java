/*
 * Handles Firebase Cloud Messaging callbacks. A new or missing token is forwarded to native code
 * through NotificationBridge, recorded in shared preferences and announced with a local
 * REGISTRATION_COMPLETE broadcast. A data message carrying the "hg" key is unpacked into a Bundle.
 * If the activity is in the foreground, the Bundle goes to NotificationBridge as a silent
 * notification. Otherwise a system notification is posted whose tap intent relaunches the app with
 * the payload as extras. Every notification helper and createChannel read the static
 * mMessageContext, which OnMessageReceived sets before any of them runs.
 */
package com.midara.pushNotification;

import static com.midara.pushNotification.Consts.*;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.Nornetia.Android.ClawActivityCommon;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.midara.push.StorageUtils;
import com.midara.push.Utils;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

public class MidaraFcmListenerService extends FirebaseMessagingService
{
    private static final String TAG = "MidaraFcmListenerService";
    /**
     * Replaced on every data message. The notification builders and createChannel dereference it,
     * so they need OnMessageReceived to have run first.
     */
    public static Context mMessageContext = null;

    @Override
    public void onNewToken(String token) {
        // The token passed here is non-empty, so handleTokenRefresh uses it directly instead of
        // asking Firebase again.
        handleTokenRefresh(token);
    }

    /**
     * A null or empty token makes the worker thread fetch the current token from
     * FirebaseMessaging; any other value is sent as is. The whole method is skipped while no
     * activity is set, because the broadcast needs it.
     */
    public static void handleTokenRefresh(final String refreshedToken)
    {
        if(ClawActivityCommon.mActivity == null)
        {
            return;
        }

        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Read again on the worker thread, because the activity may have been cleared
                // between the check above and the thread starting.
                Context activity = ClawActivityCommon.mActivity;
                if(activity == null)
                {
                    return;
                }

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                try
                {
                    if(refreshedToken != null && !refreshedToken.isEmpty())
                    {
                        Utils.log(TAG, "FCM Registration Token Complete: " + refreshedToken);
                        // Send token to native code.
                        NotificationBridge.sendRegistrationToServer(refreshedToken);
                        // The flag is read back by the registration receiver in NotificationBridge
                        // when REGISTRATION_COMPLETE arrives.
                        sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, true).commit();
                        // Notify UI that token has been complete.
                        Intent registrationComplete = new Intent(REGISTRATION_COMPLETE);
                        LocalBroadcastManager.getInstance(ClawActivityCommon.mActivity).sendBroadcast(registrationComplete);
                    }
                    else
                    {
                        // The token arrives asynchronously, so this listener may run after the
                        // worker thread has already finished.
                        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {

                            @Override
                            public void onComplete(Task<String> task)
                            {
                                if (task.isSuccessful())
                                {
                                    try
                                    {
                                        String token = task.getResult();
                                        Utils.log(TAG, "FCM Registration Token Complete: " + token);
                                        // Send token to native code.
                                        NotificationBridge.sendRegistrationToServer(token);
                                        sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, true).commit();
                                        // Notify UI that token has been complete.
                                        Intent registrationComplete = new Intent(REGISTRATION_COMPLETE);
                                        LocalBroadcastManager.getInstance(ClawActivityCommon.mActivity).sendBroadcast(registrationComplete);
                                    }
                                    catch (Exception e)
                                    {
                                        // On any failure the flag is reset to false, so stored
                                        // state never claims a token that did not reach native
                                        // code.
                                        sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).commit();
                                        Utils.log(TAG, "FCM Failed to complete token refresh.");
                                        Utils.log(TAG, e);
                                    }
                                }
                                else
                                {
                                    sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).commit();
                                    Utils.log(TAG, "FCM Failed to complete token refresh.");
                                }
                            }
                        });
                    }
                }
                catch (Exception e)
                {
                    sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).commit();
                    Utils.log(TAG, "FCM Failed to complete token refresh.");
                    Utils.log(TAG, e);
                }
            }
        });
        thread.start();
    }

    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        // Passes the application context, so the static entry point can also be called from
        // outside the service with another context.
        OnMessageReceived(message, getApplicationContext());
    }

    public static void OnMessageReceived(RemoteMessage message, Context messageContext)
    {
        // Check if message contains a data payload. default method to
        // process the payload.
        if (message.getData().size() > 0)
        {
            // Process message here.
            Utils.log(TAG, "Message data payload: " + message.getData());
            // Must be set before the helpers below run, because they all read the context from
            // this field.
            mMessageContext = messageContext;

            Bundle b = Utils.mapToBundle(message.getData());
            // The "hg" value only needs to be present; its content is not checked.
            if (b.getString(NOTIFICATION_HG_KEY) == null)
            {
                Utils.log(TAG, "OnMessageReceived:onMessage - not hg notification");
                return;
            }

            String message_param = b.getString(NOTIFICATION_MESSAGE_KEY);
            // A missing message is only logged; processing continues and the notification text is
            // null.
            if (message_param == null)
            {
                Utils.log(TAG,"OnMessageReceived Unable to extract message data.");
            }

            String title = b.getString(NOTIFICATION_TITLE_KEY);
            if (title == null || title.isEmpty())
            {
                // An empty or missing title falls back to the application's name.
                title = Utils.getApplicationName(mMessageContext);
            }

            String notificationId = b.getString(NOTIFICATION_ID_KEY);
            // The fallback id is the current time in milliseconds cast to int, which keeps only
            // the low 32 bits. The result can be negative and repeats roughly every 49.7 days.
            int id = (int) Calendar.getInstance().getTimeInMillis();
            if (notificationId != null)
                id = Integer.parseInt(notificationId);

            String tokenReward = b.getString("hgNotificationTokenReward");
            String trackingId = b.getString("hgNotificationTrackingId");
            String customIconUrl = b.getString(NOTIFICATION_CUSTOM_ICON_URL_KEY);

            Utils.log(TAG, "From: " + message.getFrom());
            Utils.log(TAG, "Message: " + message_param);
            Utils.log(TAG, "NotificationId: " + Integer.toString(id));

            // In the foreground no system notification is shown. The group id is stored and the
            // whole Bundle goes to the bridge, which records the tracking id and reward and calls
            // native code.
            if (NotificationBridge.sIsActivityInForegorund)
            {
                NotificationBridge.setNotificationGroupId(b.getString(NOTIFICATION_GROUP_ID_KEY));
                Utils.log(TAG, "Application is running - dont show notification just silent pass data");
                NotificationBridge.sendSilentNotification(trackingId, tokenReward, b);
            }
            else
            {
                // A null sound path makes createNotificationBase use the system default sound.
                String sound_file = StorageUtils.getSoundPath(mMessageContext);
                Utils.log(TAG,"SoundNotification: " + sound_file);
                sendNotification(title, message_param, id, tokenReward, trackingId, customIconUrl, sound_file, b);
            }
        }

    }

    /**
     * Builds the relaunch intent that NotificationBridge.onActivityCreate and handleIntent later
     * read back. Then it picks the downloaded-icon or local path depending on whether an icon URL
     * was sent.
     */
    private static void sendNotification(String title, String message, int id, String tokenReward, String trackingId, String customIconUrl, String soundNotification, Bundle jsonData)
    {
        Utils.log(TAG, "sendNotification");
        Intent intent = mMessageContext.getPackageManager().getLaunchIntentForPackage(mMessageContext.getPackageName());
        intent.putExtra(Consts.NOTIFICATION_TITLE_KEY, title);
        intent.putExtra(Consts.NOTIFICATION_MESSAGE_KEY, message);
        intent.putExtra(Consts.NOTIFICATION_TAG_KEY, Consts.NOTIFICATION_TAG_VALUE);
        intent.putExtra(Consts.NOTIFICATION_ID_KEY, Integer.toString(id));
        intent.putExtra("hgNotificationTrackingId", trackingId);
        // The whole payload Bundle travels with the intent and is later turned into the string
        // that getLastNotificationData returns.
        intent.putExtra("hgNotificationJsonData", jsonData);
        // The bridge only checks that this key is present to recognise a notification tap.
        intent.putExtra(NOTIFICATION_HG_KEY, "true");
        intent.putExtra(NOTIFICATION_GROUP_ID_KEY, jsonData.getString(NOTIFICATION_GROUP_ID_KEY));

        if (tokenReward != null)
            intent.putExtra("hgNotificationTokenReward", tokenReward);

        if (customIconUrl != null)
        {
            createNotificationWithDownloadedContent(title, message, intent, id, customIconUrl, soundNotification);
        }
        else
        {
            createNotificationWithLocalContent(title, message, intent, id, soundNotification);
        }
    }

    /**
     * Downloads the icon on the AsyncTask background thread, then builds and posts the
     * notification in onPostExecute on the main thread. Title and message are passed in as params
     * and kept in fields so that onPostExecute can use them.
     */
    private static void createNotificationWithDownloadedContent(String title, String message, Intent intent, int id, String customIconUrl, String soundNotification)
    {
        final Intent finalIntent = intent;
        final int finalId = id;
        final String finalSoundNotification = soundNotification;

        new AsyncTask<String, Void, Bitmap>()
        {
            String finalMessage;
            String finalTitle;

            @Override
            protected Bitmap doInBackground(String... params)
            {
                Bitmap bitmap;
                try
                {
                    // Stored before the URL is parsed, so that title and message are set even when
                    // the download fails.
                    this.finalTitle = params[0];
                    this.finalMessage = params[1];
                    URL url = new URL(params[2]);
                    try (InputStream in = url.openStream())
                    {
                        bitmap = BitmapFactory.decodeStream(in);
                    }
                } catch (MalformedURLException e)
                {
                    e.printStackTrace();
                    // A null result still posts a notification: createNotificationBase falls back
                    // to the package icon, and the remote view gets a null bitmap.
                    return null;
                } catch (Exception e)
                {
                    e.printStackTrace();
                    return null;
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap)
            {
                Notification notification = createNotificationBase(finalTitle, finalMessage, finalIntent, bitmap, finalSoundNotification);
                // Replaces the builder's standard layout with a custom remote view. The view is
                // chosen by the stored layout prefix for downloaded content.
                notification.contentView = Utils.createRemoteView(mMessageContext, StorageUtils.getDownloadedLayoutPrefix(mMessageContext), finalTitle, finalMessage, bitmap);
                // When vibration is turned off in the stored settings, the vibrate pattern is
                // overwritten after the build.
                if (!StorageUtils.getVibrationSettings(mMessageContext))
                {
                    notification.vibrate = new long[]{-1};
                }
                NotificationManager mNotificationManager = (NotificationManager) mMessageContext.getSystemService(Context.NOTIFICATION_SERVICE);
                // Posting again with an id that is still shown replaces that notification instead
                // of adding a new one.
                mNotificationManager.notify(finalId, notification);

            }
        }.execute(title, message, customIconUrl, soundNotification);

    }

    /**
     * Synchronous counterpart of the downloaded path: no bitmap and the local layout prefix, with
     * the same vibration handling.
     */
    private static void createNotificationWithLocalContent(String title, String message, Intent intent, int id, String soundNotification)
    {
        Notification notification = createNotificationBase(title, message, intent, null, soundNotification);
        notification.contentView = Utils.createRemoteView(mMessageContext, StorageUtils.getLocalLayoutPrefix(mMessageContext), title, message, null);

        if (!StorageUtils.getVibrationSettings(mMessageContext))
        {
            notification.vibrate = new long[]{-1};
        }

        NotificationManager mNotificationManager = (NotificationManager) mMessageContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(id, notification);
    }

    /**
     * Called on every notification build. Registering an existing channel id again does not reset
     * the user's channel settings.
     */
    public static void createChannel()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,
                    CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(true);
            notificationChannel.setShowBadge(true);
            notificationChannel.setLightColor(Color.WHITE);
            notificationChannel.setDescription(CHANNEL_DESC);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // Uses mMessageContext, so calling this before any data message has arrived
            // dereferences null.
            NotificationManager notificationManager = (NotificationManager) mMessageContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    private static Notification createNotificationBase(String title, String message, Intent intent, Bitmap iconBitmap, String soundNotification)
    {
        Notification notification;
        String iconName = "sb_ico";
        String defType = "drawable";
        String packageName = mMessageContext.getPackageName();

        Resources resources = mMessageContext.getResources();
        // Looks up the small icon by resource name. getIdentifier returns 0 when no drawable named
        // "sb_ico" exists in the app package.
        int resourceId = resources.getIdentifier(
                iconName,
                defType,
                packageName);

        if (iconBitmap == null)
            iconBitmap = Utils.getPackageIcon(mMessageContext);

        // A fresh request code for each notification keeps FLAG_UPDATE_CURRENT from overwriting
        // the extras of another notification's still-pending intent. PendingIntents that differ
        // only in extras and share a request code are treated as the same.
        int pendingId = Utils.getNextPendingIntentId(mMessageContext);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mMessageContext)
                .setSmallIcon(resourceId)
                .setLargeIcon(iconBitmap)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(PendingIntent.getActivity(mMessageContext,
                        pendingId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE))
                .setAutoCancel(true)
                .setTicker(title)
                .setWhen(System.currentTimeMillis());

        // On Android 8.0 and later a notification without a channel is not shown, so the channel
        // is created and set first.
        boolean needsChannelId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        if (needsChannelId)
        {
            createChannel();
            mBuilder.setChannelId(CHANNEL_ID);
        }
        // Lights are always on. Vibration is added only when the stored setting allows it.
        int notificationDefaults = Notification.DEFAULT_LIGHTS;
        if (StorageUtils.getVibrationSettings(mMessageContext))
            notificationDefaults |= Notification.DEFAULT_VIBRATE;

        if (soundNotification == null)
            notificationDefaults |= Notification.DEFAULT_SOUND;
        else
        {
            Uri soundUri = Uri.parse("android.resource://" + mMessageContext.getPackageName() + "/" + soundNotification);
            mBuilder.setSound(soundUri);
        }

        mBuilder.setDefaults(notificationDefaults);

        notification = mBuilder.build();
        return notification;
    }
}
