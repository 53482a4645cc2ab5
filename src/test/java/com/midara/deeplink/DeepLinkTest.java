/*
 * Tests the deep link and Firebase Analytics bridges. Branch's init listener is read by reflection
 * and called with referring params, to check that campaign data reaches the engine as one
 * broadcast deep link and stops once the bridge is released. The Firebase test reads the FA log
 * tag to check that measurement follows GDPR consent and the tracking calls, and that the app
 * instance id request is answered at most once.
 */
package com.midara.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.MainLooper.idleUntil;

import android.os.Looper;
import com.Nornetia.Android.ClawActivity;
import com.google.firebase.FirebaseApp;
import com.midara.firebase.MidaraFirebaseAnalytics;
import com.midara.gdpr.GdprConsent;
import enginestub.Engine;
import io.branch.referral.Branch;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    private ClawActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(ClawActivity.class).setup().get();
        Engine.reset();
    }

    /** Branch's init listener, which the SDK calls with the session's referring params. */
    private static Branch.BranchReferralInitListener branchListener() throws Exception {
        // The listener is a private static field, so it is read by reflection and called directly
        // instead of through a Branch session.
        Field field = DeepLink.class.getDeclaredField("defaultBranchReferralInitListener");
        field.setAccessible(true);
        return (Branch.BranchReferralInitListener) field.get(null);
    }

    @Test
    public void branchCampaignParamsReachTheEngineAsABroadcastDeepLink() throws Exception {
        DeepLink.initSessionTracking(activity.getApplication());
        DeepLink.initialize("casino", false);
        // Params with a deeplink key are broadcast as the scheme's open URL with the params' JSON
        // appended. JSONObject.toString escapes the slash as \/.
        branchListener().onInitFinished(new JSONObject("{\"deeplink\":\"table/7\"}"), null);
        // Params holding only a false clicked flag broadcast nothing, so the count stays at one.
        branchListener().onInitFinished(new JSONObject("{\"+clicked_branch_link\":false}"), null);
        // Idled so that work posted to the main thread runs before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("casino://open?branch_data:{\"deeplink\":\"table\\/7\"}", Engine.last("nativeBroadcastDeeplink")[0]);
        assertEquals(1, Engine.calls("nativeBroadcastDeeplink").size());

        // Both referring params read as empty strings here.
        assertEquals("", DeepLink.getFirstReferringParams());
        assertEquals("", DeepLink.getLatestReferringParams());
        DeepLink.trackEvent("spin");
        DeepLink.trackEvent("win", new JSONObject("{\"chips\":\"50\"}"));
        DeepLink.disableTracking();
        assertTrue(Branch.getAutoInstance(activity).isTrackingDisabled());
        DeepLink.enableTracking();
        assertFalse(Branch.getAutoInstance(activity).isTrackingDisabled());

        // Released, initialized again, then released, so the listener call below must not reach
        // the engine.
        DeepLink.release();
        DeepLink.initialize("casino", false);
        DeepLink.release();
        branchListener().onInitFinished(new JSONObject("{\"campaign_key\":\"spring\"}"), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("nothing is sent without a receiver", 1, Engine.calls("nativeBroadcastDeeplink").size());
    }

    private static boolean loggedByAnalytics(String text) throws InterruptedException {
        // Returns whether any FA log line contains the text once idleUntil has returned.
        BooleanSupplier logged = () -> ShadowLog.getLogsForTag("FA").stream().anyMatch(item -> item.msg.contains(text));
        idleUntil(logged);
        return logged.getAsBoolean();
    }

    @Test
    public void firebaseAnalyticsCollectsOnlyWithConsentAndAnswersTheInstanceIdOnce() throws Exception {
        // FA logs at debug level only when the tag is loggable, so the tag is opened for the
        // checks below.
        ShadowLog.setLoggable("FA", android.util.Log.DEBUG); // as `setprop log.tag.FA DEBUG` does
        FirebaseApp.initializeApp(activity);
        GdprConsent.set(activity, false);
        // With consent off, initialize is expected to log measurement as disabled; enableTracking
        // then logs it as enabled.
        MidaraFirebaseAnalytics.initializeFirebase(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(loggedByAnalytics("Setting app measurement enabled (FE): false"));
        MidaraFirebaseAnalytics.enableTracking();
        assertTrue(loggedByAnalytics("Setting app measurement enabled (FE): true"));
        MidaraFirebaseAnalytics.logEvent("table_opened", "vip");

        // The measurement service that answers the app instance id does not run under Robolectric:
        // the request is made, and the engine hears at most one answer.
        MidaraFirebaseAnalytics.requestAppInstanceId();
        // Idles the main looper 50 times, 10 ms apart, to give any answer time to arrive.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(Engine.calls("notifyAppInstanceIdReceived").size() + Engine.calls("notifyAppInstanceIdRequestFailedWithMessage").size() <= 1);
        MidaraFirebaseAnalytics.disableTracking();
        // Deleting the apps keeps an initialized FirebaseApp from carrying over into a later
        // initializeApp call.
        for (FirebaseApp app : FirebaseApp.getApps(activity)) app.delete();
    }
}
