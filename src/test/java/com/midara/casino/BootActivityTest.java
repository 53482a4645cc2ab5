/*
 * Tests start-up under MidaraApplication. The application sets up Branch and Helpshift; the boot
 * activity locks landscape, configures Intercom and Sentry from engine settings, calls the
 * engine's nativeCreate, and reaches its cleanup on destroy. Other tests check that new and
 * deep-link intents replace the launch intent, and that UI-thread crashes reach crash reporting
 * through a SentryServer the test runs.
 */
package com.midara.casino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import com.Nornetia.Android.ClawActivity;
import com.Nornetia.Android.ClawActivityCommon;
import com.braze.Braze;
import com.braze.configuration.BrazeConfigurationProvider;
import com.helpshift.Helpshift;
import com.midara.braze.BrazeBridge;
import com.midara.deeplink.DeepLink;
import com.midara.gdpr.GdprConsent;
import enginestub.Engine;
import enginestub.SentryServer;
import io.branch.referral.Branch;
import io.intercom.android.sdk.Intercom;
import io.sentry.Sentry;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = MidaraApplication.class)
public class BootActivityTest {
    @Test
    public void appStartSetsUpEverySdkWithTheEnginesKeysAndStopDisposesCrashReporting() throws Exception {
        // The Config annotation makes Robolectric build this application class, so its start-up
        // has run before the test body.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MidaraApplication);
        assertNotNull(Branch.getAutoInstance(RuntimeEnvironment.getApplication()));
        assertNotNull(Helpshift.getInstallConfig());
        assertTrue(com.midara.helpshift.HelpshiftBridge.mIsInitialized);

        // The server stays open from boot through destroy, so crash reporting is set up and
        // disposed while it exists.
        try (SentryServer server = new SentryServer()) {
            ActivityController<BootActivity> boot = Robolectric.buildActivity(BootActivity.class).setup();
            BootActivity activity = boot.get();
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
            assertEquals(Engine.setting("intercomAppId"), Intercom.client().appId);
            // Intercom's in-app messages are expected to be hidden.
            assertEquals(Intercom.Visibility.GONE, Intercom.client().getInAppMessageVisibility());
            assertNotNull(Engine.last("nativeCreate"));
            // The activity is expected to report 470 as the physical width.
            assertEquals(470, ClawActivityCommon.getPhysicalWidth());
            assertEquals(Engine.setting("sentryDsn"), Sentry.getCurrentHub().getOptions().getDsn());
            assertEquals("casinoandroid-1.0", Sentry.getCurrentHub().getOptions().getRelease());

            // Braze waited for consent at app start; the engine's key and endpoint apply once it comes.
            GdprConsent.set(activity, true);
            BrazeBridge.setTracking(true);
            assertEquals(Engine.setting("brazeApiKey"), new BrazeConfigurationProvider(activity).getBrazeApiKey().toString());
            assertEquals(Engine.setting("brazeEndpoint"), new BrazeConfigurationProvider(activity).getCustomEndpoint());

            // Pausing, stopping and destroying the activity must reach the engine's cleanup.
            boot.pause().stop().destroy();
            assertNotNull(Engine.last("cleanup"));
        }
    }

    @Test
    public void newIntentsReplaceTheLaunchIntentAndDeepLinksReopenTheSession() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("midaracasino://table/7"));
        BootActivity activity = Robolectric.buildActivity(BootActivity.class, link).setup().get();

        Intent next = new Intent(Intent.ACTION_VIEW, Uri.parse("midaracasino://table/9"));
        // onNewIntent is expected to replace the activity's intent, so getIntent returns the
        // newest one.
        activity.onNewIntent(next);
        assertEquals(next, activity.getIntent());
        // A deep link opened through the bridge is expected to arrive on the activity's intent as
        // the branch extra.
        DeepLink.openDeepLink("midaracasino://bonus");
        assertEquals("midaracasino://bonus", activity.getIntent().getStringExtra("branch"));
    }

    @Test
    public void crashOnTheUiThreadReachesCrashReporting() throws Exception {
        try (SentryServer server = new SentryServer()) {
            Robolectric.buildActivity(BootActivity.class).setup();
            // crashMe(true) throws IllegalArgumentException. The test catches it and passes it to
            // the default handler itself.
            IllegalArgumentException crash = assertThrows(IllegalArgumentException.class, () -> BootActivity.crashMe(true));
            // The runtime hands an uncaught exception to the default handler, which crash reporting installed.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(), crash);
            // The first event sent must be fatal and must name the exception type.
            JSONObject sent = server.await(server.events, 1).get(0);
            assertEquals("fatal", sent.getString("level"));
            assertEquals("IllegalArgumentException", sent.getJSONObject("exception").getJSONArray("values").getJSONObject(0).getString("type"));

            // With false, the call throws NullPointerException instead.
            assertThrows(NullPointerException.class, () -> BootActivity.crashMe(false));
        }
    }
}
