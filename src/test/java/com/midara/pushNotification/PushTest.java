/*
 * Robolectric tests that drive the app's push handling against an engine stub that records every
 * native call it receives. Each test starts from a fully set-up game activity and the notification
 * manager whose posted notifications it inspects. The tests cover how an incoming push is routed
 * by its data keys to the game, Helpshift, Intercom or Braze, how a new token reaches each
 * consumer, how a background push is posted while a foreground push goes to the game, how launches
 * from notification intents are reported, and the notification permission flow. Bridge flags such
 * as foreground state, sound and layout prefixes are static, so each test sets the ones it relies
 * on before sending a message.
 */
package com.midara.pushNotification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.MainLooper.idleUntil;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import com.Nornetia.Android.ClawActivity;
import com.Nornetia.Android.ClawActivityCommon;
import com.google.firebase.messaging.RemoteMessage;
import com.midara.braze.BrazeBridge;
import com.midara.casino.MasterFcmListenerService;
import com.midara.gdpr.GdprConsent;
import com.midara.helpshift.HelpshiftBridge;
import com.midara.helpshift.HelpshiftDelegate;
import com.midara.push.NotificationUtils;
import com.midara.push.StorageUtils;
import com.midara.push.Utils;
import com.norlania.appsflyer.AppsFlyer;
import enginestub.Engine;
import io.intercom.android.sdk.push.IntercomPushClient;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import testsupport.LocalServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushTest {
    private ActivityController<ClawActivity> game;
    private ClawActivity activity;
    /**
     * Shadowed later to read back the notifications that the push code posted or cancelled.
     */
    private NotificationManager notifications;

    @Before
    public void start() {
        // The engine sets up its push bridge while the activity is being created.
        NotificationBridge.initialize();
        game = Robolectric.buildActivity(ClawActivity.class).setup();
        activity = game.get();
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Registers the casino icon as the app's icon, so code that reads the app icon while
        // building a notification gets a real drawable.
        shadowOf(activity.getPackageManager()).setApplicationIcon(activity.getPackageName(), activity.getDrawable(com.midara.casino.R.drawable.icon));
        // Clears the calls recorded while the activity was created, so assertions see only what
        // the test itself caused.
        Engine.reset();
    }

    /**
     * Data comes as alternating key and value, so the count must be even; an odd count makes
     * data[i + 1] run past the end. For example, message("hg", "1") carries the single entry hg=1,
     * and message() carries no data at all.
     */
    private static RemoteMessage message(String... data) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("sender@fcm");
        for (int i = 0; i < data.length; i += 2) builder.addData(data[i], data[i + 1]);
        return builder.build();
    }

    @Test
    public void masterServiceRoutesEachPushAndHandsNewTokensToEveryone() throws Exception {
        MasterFcmListenerService fcm = Robolectric.buildService(MasterFcmListenerService.class).create().get();
        // A push with no data matches no route, so nothing reaches the game.
        fcm.onMessageReceived(message());
        assertTrue(Engine.calls("nativeNotificationLaunch").isEmpty());

        // With the game marked as in the foreground, a push carrying "hg" goes straight to the
        // engine as a launch instead of being posted. The second value is true here, while a
        // launch from a notification intent reports false.
        NotificationBridge.sIsActivityInForegorund = true;
        fcm.onMessageReceived(message("hg", "1", "hgNotificationTrackingId", "t-1"));
        assertArrayEquals(new Object[] {"t-1", true}, Engine.last("nativeNotificationLaunch"));

        // Helpshift must be initialised and its conversation marked closed before a Helpshift push
        // counts as a new unread message.
        HelpshiftBridge.setAppToInit(activity.getApplication());
        HelpshiftBridge.initialize("casino.helpshift.com", "casino_platform_1");
        HelpshiftDelegate.sIsOpen = false;
        // Reads the current count rather than assuming zero, so earlier state does not break the
        // +1 check.
        int count = HelpshiftBridge.getSupportMsgCount();
        fcm.onMessageReceived(message("origin", "helpshift", "alert", "Reply"));
        assertEquals(count + 1, HelpshiftBridge.getSupportMsgCount());

        // A push addressed to the Intercom receiver is shown as a notification whose text is the
        // push body.
        fcm.onMessageReceived(message("receiver", "intercom_sdk", "title", "Support", "body", "We replied"));
        assertTrue(shadowOf(notifications).getAllNotifications().stream().anyMatch(n -> "We replied".equals(n.extras.getString(Notification.EXTRA_TEXT))));

        // The test grants consent and starts Braze with the stub's settings before sending. With
        // Braze's own foreground flag off, an "_ab" push is posted with "t" as its title and "a"
        // as its text.
        GdprConsent.set(activity, true);
        BrazeBridge.init(activity.getApplication(), Engine.setting("brazeApiKey"), Engine.setting("brazeEndpoint"));
        BrazeBridge.sIsActivityInForegorund = false;
        fcm.onMessageReceived(message("_ab", "true", "t", "Bonus", "a", "Chips"));
        assertTrue(shadowOf(notifications).getAllNotifications().stream().anyMatch(n -> "Bonus".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
                && "Chips".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));

        // One token is handed to the engine, Intercom, AppsFlyer and Helpshift, and some of these
        // arrive later, so the test pumps the main looper until all of them hold it.
        fcm.onNewToken("fcm-token");
        idleUntil(() -> Engine.calls("nativeSetDeviceToken").size() > 0 && "fcm-token".equals(IntercomPushClient.getToken())
                && "fcm-token".equals(AppsFlyer.getToken(activity)));
        assertArrayEquals(new Object[] {"fcm-token"}, Engine.last("nativeSetDeviceToken"));
        assertEquals("fcm-token", IntercomPushClient.getToken());
        assertEquals("fcm-token", AppsFlyer.getToken(activity));
        // The Helpshift token is awaited on its own, since it can arrive after the others.
        idleUntil(() -> "fcm-token".equals(com.helpshift.Helpshift.getPushToken()));
        assertEquals("fcm-token", com.helpshift.Helpshift.getPushToken());
    }

    @Test
    public void ownPushTokenIsSentOnceServicesAreChecked() throws Exception {
        // After the posted work runs, the engine has been told that the services check finished;
        // the token is sent only after that.
        NotificationBridge.enablePushNotifications(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(Engine.last("nativeGpsChecked"));
        // The engine receives the token at once, but the "sentTokenToServer" preference is set
        // later, so it is polled.
        MidaraFcmListenerService.handleTokenRefresh("own-token");
        assertArrayEquals(new Object[] {"own-token"}, Engine.last("nativeSetDeviceToken"));
        idleUntil(() -> android.preference.PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("sentTokenToServer", false));
        assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("sentTokenToServer", false));
        // Turns push off and releases the bridge, so its state does not carry into other tests.
        NotificationBridge.disablePushNotifications();
        NotificationBridge.release();
    }

    /**
     * Produces a 16 by 16 solid magenta PNG for the local server to serve as a custom notification
     * icon.
     */
    private static byte[] png() {
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.MAGENTA);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void backgroundPushPostsItsNotificationAndForegroundPushPassesThrough() throws Exception {
        // The background settings chosen here show up in the posted notification: with vibration
        // off the vibrate pattern is {-1}, and the prefix "remote" selects
        // R.layout.remote_notification.
        NotificationBridge.sIsActivityInForegorund = false;
        NotificationBridge.setSoundFile("chime");
        NotificationBridge.setVibration(false);
        NotificationBridge.setLocalLayoutPrefix("remote");
        // The "hgNotificationId" value 42 becomes the notification id. With no title in the data,
        // the title falls back to the app name.
        MidaraFcmListenerService.OnMessageReceived(message("hg", "1", "hgNotificationMessage", "Spin now", "hgNotificationId", "42",
                "hgNotificationGroupId", "g-1", "hgNotificationTrackingId", "t-2"), activity);
        Notification posted = shadowOf(notifications).getNotification(42);
        assertEquals(activity.getString(com.midara.casino.R.string.app_name), posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Spin now", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(com.midara.casino.R.layout.remote_notification, posted.contentView.getLayoutId());
        assertArrayEquals(new long[] {-1}, posted.vibrate);
        // The tap intent keeps the tracking and group ids, so the launch can be reported when the
        // user opens it.
        Intent launch = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals("t-2", launch.getStringExtra("hgNotificationTrackingId"));
        assertEquals("g-1", launch.getStringExtra("hgNotificationGroupId"));

        // A push that has a custom icon URL uses the downloaded-layout prefix instead, so "local"
        // selects R.layout.local_notification.
        try (LocalServer server = new LocalServer().serve("/icon.png", 200, png(), 0)) {
            NotificationBridge.setDownloadedLayoutPrefix("local");
            // The icon is downloaded in an AsyncTask. A real background thread lets the download
            // run while idleUntil pumps the main looper until notification 43 appears.
            java.util.concurrent.ExecutorService background = java.util.concurrent.Executors.newSingleThreadExecutor();
            org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(background);
            MidaraFcmListenerService.OnMessageReceived(message("hg", "1", "hgNotificationTitle", "Bonus", "hgNotificationId", "43",
                    "hgNotificationCustomIconUrl", server.url("/icon.png")), activity);
            idleUntil(() -> shadowOf(notifications).getNotification(43) != null);
            assertEquals(com.midara.casino.R.layout.local_notification, shadowOf(notifications).getNotification(43).contentView.getLayoutId());
            background.shutdown();
        }
        // Swapping in a plain ColorDrawable checks that icon scaling still returns a bitmap when
        // the app icon is not a bitmap drawable.
        shadowOf(activity.getPackageManager()).setApplicationIcon(activity.getPackageName(), new ColorDrawable(Color.RED));
        assertNotNull("an app icon of any drawable badges the large icon",
                Utils.getScaledAsNotificationIcon(activity, Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)));

        // In the foreground, a reward push is reported as a launch and raises the reward event.
        // Its payload is kept as the last notification data, and its reward and tracking id are
        // stored until they are removed below.
        NotificationBridge.sIsActivityInForegorund = true;
        MidaraFcmListenerService.OnMessageReceived(message("hg", "1", "hgNotificationTrackingId", "t-3", "hgNotificationTokenReward", "reward-1"), activity);
        assertArrayEquals(new Object[] {"t-3", true}, Engine.last("nativeNotificationLaunch"));
        assertNotNull(Engine.last("nativeNotificationRewardTokenReceived"));
        assertEquals("reward-1", new JSONObject(NotificationBridge.getLastNotificationData()).getString("hgNotificationTokenReward"));
        assertTrue(Arrays.asList(StorageUtils.listPushes()).contains("reward-1"));
        assertTrue(Arrays.asList(StorageUtils.listTrackingIds(true)).contains("t-3"));
        StorageUtils.removePayload("reward-1");
        StorageUtils.removeTrackingId("t-3");
        assertFalse(Arrays.asList(StorageUtils.listPushes()).contains("reward-1"));
        assertFalse(Arrays.asList(StorageUtils.listTrackingIds(true)).contains("t-3"));

        // Nothing was posted under tag "hgGcm" with id 44, and cancelling 42 leaves only 43, since
        // the foreground push was not posted. That gives a count of 1, then 0 after cancelAll.
        NotificationUtils.cancel("hgGcm", 44);
        NotificationUtils.cancel(42);
        assertEquals(1, shadowOf(notifications).size());
        NotificationUtils.cancelAll();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void launchesFromNotificationsAreReportedAndKeepTheirCampaign() {
        // Campaign extras on the launch intent mark the start as coming from a notification and
        // keep the campaign id and name until they are reset to "".
        Intent campaign = new Intent().putExtra("hgCampaignId", "c-7").putExtra("hgCampaignName", "spring").putExtra("hgNotificationGroupId", "g-9");
        Robolectric.buildActivity(ClawActivity.class, campaign).setup();
        assertTrue(NotificationBridge.isLaunchFromNotification());
        assertEquals("c-7", NotificationBridge.getLastNotificationCampaignId());
        assertEquals("spring", NotificationBridge.getLastNotificationCampaignName());
        NotificationBridge.resetCampaignData();
        assertEquals("", NotificationBridge.getLastNotificationCampaignId());

        ActivityController<ClawActivity> running = Robolectric.buildActivity(ClawActivity.class).setup();
        // Replacing the intent of an activity that is already running, then pausing and resuming
        // it, reports the launch with false and records its group id.
        running.get().setIntent(new Intent().putExtra("hg", "true").putExtra("hgNotificationTrackingId", "t-5").putExtra("hgNotificationGroupId", "g-5")
                .putExtra("hgNotificationJsonData", new android.os.Bundle()));
        running.pause().resume();
        assertArrayEquals(new Object[] {"t-5", false}, Engine.last("nativeNotificationLaunch"));
        assertEquals("g-5", NotificationBridge.getNotificationGroupId());
        NotificationBridge.resetLastNotificationData();
        assertEquals("", NotificationBridge.getLastNotificationData());
    }

    @Test
    public void permissionIsReportedGrantedWithRationaleOrAsTheUserAnswers() {
        // With notifications disabled, permission reads as not granted but requesting it is still
        // available.
        shadowOf(notifications).setNotificationsEnabled(false);
        assertFalse(NotificationBridge.isPermissionGranted());
        assertTrue(NotificationBridge.isPermissionRequestingAvailable());

        // With a rationale flagged, a request tells the engine to show its rationale. A later
        // request starts the system dialog, and its result is fed back here with code 0,
        // PackageManager.PERMISSION_GRANTED.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        NotificationBridge.requestPermission();
        assertNotNull(Engine.last("notifyNotificationPermissionShouldShowRationale"));

        NotificationBridge.requestPermission();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {Manifest.permission.POST_NOTIFICATIONS})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {0}));
        assertArrayEquals(new Object[] {true}, Engine.last("notifyNotificationPermissionSet"));

        // Once the permission is granted, a request only reports that it is already granted.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationBridge.requestPermission();
        assertNotNull(Engine.last("notifyNotificationPermissionAlreadyGranted"));
    }
}
