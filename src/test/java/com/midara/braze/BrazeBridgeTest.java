/*
 * Robolectric tests for the Braze bridge. Native graphics mode lets the png helper produce real
 * image bytes for the notification factory. Each test builds the game activity and clears the
 * engine's recorded calls, and most then grant GDPR consent and initialize the bridge with the
 * engine's API key and endpoint. The tests cover consent-gated start and stop of the SDK, user
 * attributes cached in default shared preferences under a BA_ prefix, push tokens and
 * notifications built only in the background, notification launches, and in-app message callbacks
 * reported to the engine.
 */
package com.midara.braze;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.MainLooper.idleUntil;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import com.Nornetia.Android.ClawActivity;
import com.Nornetia.Android.ClawActivityCommon;
import com.braze.Braze;
import com.braze.configuration.BrazeConfigurationProvider;
import com.braze.enums.inappmessage.Orientation;
import com.braze.models.inappmessage.InAppMessageHtml;
import com.braze.models.push.BrazeNotificationPayload;
import com.braze.ui.inappmessage.BrazeInAppMessageManager;
import com.midara.casino.MasterFcmListenerService;
import com.midara.gdpr.GdprConsent;
import enginestub.Engine;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import testsupport.LocalServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrazeBridgeTest {
    private ClawActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(ClawActivity.class).setup().get();
        Engine.reset();
    }

    private void initWithConsent() {
        // Consent is stored before init, because init configures Braze only when consent is
        // present, as the first test shows.
        GdprConsent.set(activity, true);
        BrazeBridge.init(activity.getApplication(), Engine.setting("brazeApiKey"), Engine.setting("brazeEndpoint"));
    }

    @Test
    public void initConfiguresBrazeOnlyWithConsentAndTrackingInitsItLater() {
        GdprConsent.set(activity, false);
        // Set before init, and expected to appear in the configuration once Braze finally starts.
        BrazeBridge.setSessionTimeout(45);
        BrazeBridge.init(activity.getApplication(), Engine.setting("brazeApiKey"), Engine.setting("brazeEndpoint"));
        // Without consent, Braze stays disabled, and bridge calls return false instead of reaching
        // the SDK.
        assertTrue(Braze.isDisabled());
        assertFalse("calls wait for consent", BrazeBridge.setEmailSubscriptionType(1));

        GdprConsent.set(activity, true);
        // With consent now stored, turning tracking on completes the delayed start. It applies the
        // key, endpoint and timeout, the bridge's notification factory and image loader, and the
        // HTML action listener.
        BrazeBridge.setTracking(true);
        assertFalse(Braze.isDisabled());
        BrazeConfigurationProvider config = new BrazeConfigurationProvider(activity);
        assertEquals(Engine.setting("brazeApiKey"), config.getBrazeApiKey().toString());
        assertEquals(Engine.setting("brazeEndpoint"), config.getCustomEndpoint());
        assertEquals(45, config.getSessionTimeoutSeconds());
        assertTrue(Braze.getCustomBrazeNotificationFactory() instanceof MidaraNotificationFactory);
        assertTrue(Braze.getInstance(activity).getImageLoader() instanceof GlideBrazeImageLoader);
        assertTrue(BrazeInAppMessageManager.getInstance().getHtmlInAppMessageActionListener() instanceof MidaraHtmlInAppMessageActionListener);

        // After start, tracking switches the SDK's disabled state in both directions.
        BrazeBridge.setTracking(false);
        assertTrue("withdrawn consent stops the SDK", Braze.isDisabled());
        BrazeBridge.setTracking(true);
        assertFalse(Braze.isDisabled());
    }

    @Test
    public void userAndEventsReachTheCurrentUser() {
        initWithConsent();
        BrazeBridge.login("player-1");
        assertEquals("player-1", Braze.getInstance(activity).getCurrentUser().getUserId());
        // An invalid address is rejected, and setEmail returns false for it; a valid one returns
        // true.
        assertFalse(BrazeBridge.isValidEmailAddress("not an address"));
        assertFalse(BrazeBridge.setEmail("not an address"));
        assertTrue(BrazeBridge.setEmail("player@example.com"));
        assertTrue(BrazeBridge.setEmailSubscriptionType(1));

        // Each value is cached under BA_ plus its key. Strings, longs and booleans are stored as
        // they are, doubles as raw long bits, and timestamps as plain longs.
        BrazeBridge.updateAttribute("table", "vip");
        BrazeBridge.updateAttribute("chips", 1250L);
        BrazeBridge.updateAttribute("ratio", 0.5);
        BrazeBridge.updateAttribute("whale", true);
        BrazeBridge.updateAttributeTimestamp("last_win", 1700000000L);
        // These values equal the fallbacks used in the reads below, so their keys are checked with
        // contains instead.
        BrazeBridge.updateAttribute("vip", false);
        BrazeBridge.updateAttribute("rank", -1L);
        android.content.SharedPreferences cached = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("vip", cached.getString("BA_table", null));
        assertEquals(1250L, cached.getLong("BA_chips", -1));
        // The double is stored as its raw long bits, so it is decoded back with longBitsToDouble.
        assertEquals(0.5, Double.longBitsToDouble(cached.getLong("BA_ratio", -1)), 0);
        assertTrue(cached.getBoolean("BA_whale", false));
        assertEquals(1700000000L, cached.getLong("BA_last_win", -1));
        assertTrue("a first value equal to the default is sent", cached.contains("BA_vip") && cached.contains("BA_rank"));
        // These two calls only need to finish without throwing; nothing is checked afterward.
        BrazeBridge.logCustomEvent("spin");
        BrazeBridge.logPurchase("chips_100", "USD", 4.99, "consumable");
    }

    private static byte[] png(int color) {
        // An 8 by 8 solid image is enough for the factory's downloads, and the two colors give
        // different bytes for the small and big backgrounds.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void pushTokenAndPayloadsBecomeNotificationsOnlyInTheBackground() throws Exception {
        initWithConsent();
        // With no current activity, the token arrives as it would while the game is closed, and
        // the service is expected to register it with Braze.
        ClawActivityCommon.mActivity = null; // the token comes while the game is closed
        Robolectric.buildService(MasterFcmListenerService.class).create().get().onNewToken("fcm-token");
        // Runs any work the service posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        ClawActivityCommon.mActivity = activity;
        // Registration can finish on another thread, so the token is polled for up to about one
        // second.
        for (int i = 0; i < 100 && Braze.getInstance(activity).getRegisteredPushToken() == null; i++) Thread.sleep(10);
        assertEquals("fcm-token", Braze.getInstance(activity).getRegisteredPushToken());

        // Two local routes serve the small and big background images that the payload points to.
        try (LocalServer server = new LocalServer().serve("/small.png", 200, png(Color.BLUE), 0).serve("/big.png", 200, png(Color.RED), 0)) {
            Bundle brazeExtras = new Bundle();
            brazeExtras.putString("hgNotificationSmallBgUrl", server.url("/small.png"));
            brazeExtras.putString("hgNotificationBigBgUrl", server.url("/big.png"));
            brazeExtras.putString("hgNotificationDisplayText", "true");
            Bundle extras = new Bundle();
            extras.putString("t", "Bonus");
            extras.putString("a", "Your chips are waiting");
            BrazeNotificationPayload payload = new BrazeNotificationPayload(extras, brazeExtras, activity, new BrazeConfigurationProvider(activity));

            BrazeBridge.sIsActivityInForegorund = true;
            // In the foreground the factory builds nothing and returns null.
            assertNull(new MidaraNotificationFactory().createNotification(payload));
            BrazeBridge.sIsActivityInForegorund = false;
            Notification[] built = new Notification[1];
            // The build runs on its own thread while idleUntil idles the main looper until that
            // thread ends, so the main looper keeps running during the build.
            Thread background = new Thread(() -> built[0] = new MidaraNotificationFactory().createNotification(payload));
            background.start();
            idleUntil(() -> !background.isAlive());
            assertNotNull(built[0]);
            // Both the collapsed and the expanded custom views are expected to be set.
            assertNotNull(built[0].contentView);
            assertNotNull(built[0].bigContentView);
            assertEquals("Bonus", built[0].extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        }
    }

    @Test
    public void notificationLaunchIsReportedOnceAndKeepsItsGroup() {
        initWithConsent();
        Intent launch = new Intent().putExtra("hgNotificationGroupId", "group-7");
        // A launch intent carrying the group extra marks the launch as coming from a notification,
        // and the engine hears about it once on resume.
        ClawActivity launched = Robolectric.buildActivity(ClawActivity.class, launch).setup().get();
        assertTrue(BrazeBridge.isLaunchFromNotification());
        assertEquals("group-7", BrazeBridge.getNotificationGroupId());
        assertEquals(1, Engine.calls("notifyNotificationOnResumeLaunched").size());
        // A second resume must not report the launch again.
        launched.onResume();
        assertEquals(1, Engine.calls("notifyNotificationOnResumeLaunched").size());
        BrazeBridge.resetLastNotificationGroupId();
        // Reset leaves an empty string, not null.
        assertEquals("", BrazeBridge.getNotificationGroupId());
    }

    @Test
    public void inAppMessagesAskTheEngineAndReportOpensClosesAndActions() {
        initWithConsent();
        Map<String, String> extras = new HashMap<>();
        extras.put("c_name", "spring_sale");
        InAppMessageHtml message = new InAppMessageHtml();
        message.setExtras(extras);

        // Registered so that added messages go straight to display on this activity.
        BrazeInAppMessageManager.getInstance().registerInAppMessageManager(activity);
        BrazeInAppMessageManager.getInstance().addInAppMessage(message);
        // The engine receives the message's extras before display, and the message is expected to
        // be set to landscape.
        assertEquals(extras, Engine.last("processInAppMessage")[0]);
        assertEquals(Orientation.LANDSCAPE, message.getOrientation());
        assertEquals(extras, Engine.last("notifyOpened")[0]);

        Bundle query = new Bundle();
        query.putString("abButtonId", "1");
        // Closing through the HTML listener reports the button id from the query, the c_name value
        // and the extras, and counts exactly one close.
        new MidaraHtmlInAppMessageActionListener(activity).onCloseClicked(message, "appboy://close", query);
        assertArrayEquals(new Object[] {"1", "spring_sale", extras}, Engine.last("notifyInAppHtmlAction"));
        assertEquals("the dismissal is reported once", 1, Engine.calls("notifyClosed").size());

        // The same message is shown again. An other-URL action reports the URL with the extras and
        // also closes the message, which is the second close.
        BrazeInAppMessageManager.getInstance().addInAppMessage(message);
        new MidaraHtmlInAppMessageActionListener(activity).onOtherUrlAction(message, "https://example.com/offer", new Bundle());
        assertArrayEquals(new Object[] {"https://example.com/offer", extras}, Engine.last("notifyOtherUrlAction"));
        assertEquals(2, Engine.calls("notifyClosed").size());

        BrazeInAppMessageManager.getInstance().unregisterInAppMessageManager(activity);
        // Added while unregistered, so the message waits. After registering again, the explicit
        // display request shows it and the forced close ends it, making three opens and three
        // closes.
        BrazeInAppMessageManager.getInstance().addInAppMessage(message);
        BrazeInAppMessageManager.getInstance().registerInAppMessageManager(activity);
        BrazeBridge.requestDisplayNextInAppMsg();
        BrazeBridge.forceCloseInAppMsg();
        // Pending main-thread work runs before the counts are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, Engine.calls("notifyOpened").size());
        assertEquals(3, Engine.calls("notifyClosed").size());
    }
}
