/*
 * Robolectric tests for the AppsFlyer bridge. A watched wrapper records each start and each logged
 * event before passing it on. Before each test the bridge's static flags are reset to act like a
 * new process, and every Firebase app is deleted so the no-Firebase wrapper, the one being
 * watched, is picked. The tests cover consent-gated start-up, event payloads, deep links queued
 * from conversion data, and saving refreshed push tokens.
 */
package com.norlania.appsflyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import com.Nornetia.Android.ClawActivity;
import com.Nornetia.Android.ClawActivityCommon;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.AppsFlyerLibWrapper;
import com.google.firebase.analytics.AppsFlyerLibWrapperNoFirebase;
import com.midara.casino.MasterFcmListenerService;
import com.midara.gdpr.GdprConsent;
import enginestub.Engine;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerTest {
    private ClawActivity activity;
    private final List<String> started = new ArrayList<>();
    private final List<Object[]> events = new ArrayList<>();

    /** Watches what AppsFlyer's bridge hands the wrapper, then lets the wrapper do its work. */
    private class WatchedWrapper extends AppsFlyerLibWrapperNoFirebase {
        @Override
        public void start(Context context, String devKey) {
            // Records the dev key the bridge starts with, so the tests can tell whether and with
            // which key tracking began.
            started.add(devKey);
            super.start(context, devKey);
        }

        @Override
        public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
            // Records the name and values of each event that reaches this wrapper; events sent
            // through the Firebase wrapper are not recorded here.
            events.add(new Object[] {eventName, eventValues});
            super.logEvent(context, eventName, eventValues);
        }
    }

    /** A new process: AppsFlyer's bridge keeps its state in static fields. */
    private static void freshProcess() throws Exception {
        // The bridge's static flags would otherwise survive between tests and calls, so all three
        // are set back to false. setAccessible lets the write go through whatever access the
        // fields declare.
        for (String[] field : new String[][] {{"s_initialized", "false"}, {"s_trackingStarted", "false"}, {"s_isStartupDone", "false"}}) {
            Field f = AppsFlyer.class.getDeclaredField(field[0]);
            f.setAccessible(true);
            f.set(null, Boolean.valueOf(field[1]));
        }
    }

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(ClawActivity.class).setup().get();
        Engine.reset();
        freshProcess();
        for (FirebaseApp app : FirebaseApp.getApps(activity)) app.delete();
        // Installs the watcher as the wrapper instance that the bridge calls.
        AppsFlyerLibWrapperNoFirebase.instance = new WatchedWrapper();
    }

    @Test
    public void launchInitialisesResendsTheTokenAndTracksOnlyWithConsent() throws Exception {
        // Calling initialize before any launch throws.
        assertThrows(RuntimeException.class, () -> AppsFlyer.initialize("EUR", ""));
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("af_token", "saved-token").commit();
        // Without consent, a launch does not start tracking. A launch without a sender id throws,
        // since uninstall tracking needs one.
        GdprConsent.set(activity, false);
        AppsFlyer.reportLaunch(activity, "dev-key", "sender-1");
        assertTrue(started.isEmpty());
        assertThrows("uninstall tracking needs a sender id", RuntimeException.class, () -> AppsFlyer.reportLaunch(activity, "dev-key"));

        // Enabling tracking later starts with the dev key from the earlier launch.
        AppsFlyer.enableTracking();
        assertEquals("dev-key", started.get(0));
        // initialize sets the currency code; the second argument does not show up in the checks
        // here.
        AppsFlyer.initialize("EUR", "ignored");
        assertEquals("EUR", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.CURRENCY_CODE));
        AppsFlyer.disableTracking();
        assertTrue(AppsFlyerLib.getInstance().isStopped());
        AppsFlyer.enableTracking();
        assertFalse(AppsFlyerLib.getInstance().isStopped());

        GdprConsent.set(activity, true);
        // With consent and reset flags, a launch starts at once with the new key and gives a
        // non-empty AppsFlyer id. Consent is then withdrawn again for later tests.
        freshProcess();
        AppsFlyer.reportLaunch(activity, "dev-key-2", "sender-1");
        assertEquals("dev-key-2", started.get(1));
        assertFalse(AppsFlyer.getId().isEmpty());
        GdprConsent.set(activity, false);
    }

    @Test
    public void eventsCarryTheirNamesValuesAndDeviceState() throws Exception {
        AppsFlyer.reportLaunch(activity, "dev-key", "sender-1");
        // Device state is added to every event: a battery level of 0.42f arrives as the integer 42
        // percent, together with the plugged and accelerometer flags.
        AppsFlyer.setBatteryInfo(0.42f, true);
        AppsFlyer.setAccelerometerMoved(true);
        AppsFlyer.reportEvent("spin", "5");
        Map<String, Object> spin = new HashMap<>();
        spin.put("value", "5");
        spin.put("accel", true);
        spin.put("battery", 42);
        spin.put("plugged", true);
        assertEquals("spin", events.get(0)[0]);
        assertEquals(spin, events.get(0)[1]);

        // A raw event with an empty value string carries null values.
        AppsFlyer.reportRawEvent("raw", "");
        assertNull(events.get(1)[1]);
        // With no currency initialised in this test, purchases are logged in "USD" and the revenue
        // stays a float.
        AppsFlyer.reportPurchaseEvent("chips_100", 4.99f, "log-1");
        assertEquals("af_purchase", events.get(2)[0]);
        Map<?, ?> purchase = (Map<?, ?>) events.get(2)[1];
        assertEquals("chips_100", purchase.get("af_content_id"));
        assertEquals(4.99f, purchase.get("af_revenue"));
        assertEquals("USD", purchase.get("af_currency"));
        assertEquals("log-1", purchase.get("logId"));
        AppsFlyer.reportLevelAchievedEvent("10", "300");
        assertEquals("af_level_achieved", events.get(3)[0]);
        assertEquals("300", ((Map<?, ?>) events.get(3)[1]).get("af_score"));
        AppsFlyer.reportRetencyEvent("day_7");
        AppsFlyer.reportConversionEvent("vip", "affiliate");
        AppsFlyer.reportPurchaseCancelled();
        assertEquals("day_7", events.get(4)[0]);
        assertEquals("vip", events.get(5)[0]);
        assertEquals("affiliate", ((Map<?, ?>) events.get(5)[1]).get("value"));
        assertEquals("purchase_canceled", events.get(6)[0]);

        AppsFlyer.setCustomerId("customer-3");
        assertEquals("customer-3", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID));

        // With a Firebase app, events go through the wrapper that also hands them to Google Analytics.
        FirebaseApp.initializeApp(activity);
        assertTrue(AppsFlyerImplementation.getAppsFlyerImplementation() instanceof AppsFlyerLibWrapper);
        AppsFlyer.initialize("EUR", "");
        AppsFlyer.reportPurchaseEvent("chips_200", 9.99f, null);
        assertEquals("EUR", AppsFlyerLibWrapper.getInstance().currencyCode);
        assertEquals(7, events.size());
    }

    @Test
    public void conversionDeepLinksAreQueuedUntilInitialisedAndOthersDropped() throws Exception {
        AppsFlyer.reportLaunch(activity, "dev-key", "sender-1");
        Map<String, Object> install = new HashMap<>();
        install.put("af_dp", "casino://table/7");
        install.put("campaign", "spring");
        // Conversion data that carries "af_dp" is held until deep links are initialised, while the
        // organic result is dropped. That is why only one deep link arrives after
        // initializeDeeplinks and two in all after the open attribution.
        AppsFlyer.s_conversionDataListener.onConversionDataSuccess(install);
        Map<String, Object> organic = new HashMap<>();
        organic.put("af_status", "Organic");
        AppsFlyer.s_conversionDataListener.onConversionDataSuccess(organic);
        assertTrue(Engine.calls("nativeNotifyDeeplinkReceived").isEmpty());

        AppsFlyer.initializeDeeplinks("casino");
        String sent = (String) Engine.last("nativeNotifyDeeplinkReceived")[0];
        // The data is sent as the scheme with "://open?hg_data:" and its JSON, where slashes are
        // escaped as "\/".
        assertTrue(sent, sent.startsWith("casino://open?hg_data:{"));
        assertTrue(sent, sent.contains("\"af_dp\":\"casino:\\/\\/table\\/7\"") && sent.contains("\"campaign\":\"spring\""));
        assertTrue(AppsFlyer.getInstallConversionData().startsWith("casino?hg_data:{"));

        Map<String, String> open = new HashMap<>();
        open.put("link", "https%3A%2F%2Fcasino.example%2Fbonus");
        AppsFlyer.s_conversionDataListener.onAppOpenAttribution(open);
        assertEquals("casino://open?hg_data:{\"link\":\"https:\\/\\/casino.example\\/bonus\"}", Engine.last("nativeNotifyDeeplinkReceived")[0]);
        assertEquals(2, Engine.calls("nativeNotifyDeeplinkReceived").size());
        // "100%" cannot be decoded, so the last conversion data becomes "".
        open.put("link", "100%");
        AppsFlyer.s_conversionDataListener.onAppOpenAttribution(open);
        assertEquals("a link that does not decode gives no data", "", AppsFlyer.getLastConversionData());
    }

    @Test
    public void refreshedTokenIsSavedForTheUninstallMeasurement() throws Exception {
        // The token arrives while there is no activity, yet the master service still saves it for
        // AppsFlyer. Saving is asynchronous, so each check polls for up to 100 × 10 ms, one
        // second.
        ClawActivityCommon.mActivity = null; // the token comes while the game is closed
        Robolectric.buildService(MasterFcmListenerService.class).create().get().onNewToken("fcm-token-1");
        shadowOf(Looper.getMainLooper()).idle();
        ClawActivityCommon.mActivity = activity;
        for (int i = 0; i < 100 && !"fcm-token-1".equals(AppsFlyer.getToken(activity)); i++) Thread.sleep(10);
        assertEquals("fcm-token-1", AppsFlyer.getToken(activity));
        // AppsFlyer's own messaging service saves its token the same way and replaces the earlier
        // token.
        Robolectric.buildService(AppsflyerMessagingService.class).create().get().onNewToken("fcm-token-2");
        for (int i = 0; i < 100 && !"fcm-token-2".equals(AppsFlyer.getToken(activity)); i++) Thread.sleep(10);
        assertEquals("fcm-token-2", AppsFlyer.getToken(activity));
    }
}
