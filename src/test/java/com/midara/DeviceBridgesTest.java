/*
 * Covers small bridges used alongside ClawActivity: HTTP fetches with AndroidUrlRequest, the
 * instant-app hand-off flag and intent extras, stored GDPR consent, and GpsBridge's Play services
 * and Firebase checks. Each test starts a ClawActivity and then clears Engine records. HTTP runs
 * against a LocalServer that try-with-resources closes.
 */
package com.midara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.Nornetia.Android.ClawActivity;
import com.Nornetia.Android.ClawActivityCommon;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.midara.gdpr.GdprConsent;
import com.midara.gps.GpsBridge;
import enginestub.Engine;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import testsupport.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceBridgesTest {
    private ClawActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(ClawActivity.class).setup().get();
        Engine.reset();
    }

    @Test
    public void urlRequestGetsTheBodyOfA200AndNothingForA404() throws Exception {
        // /chunked is served with Transfer-Encoding chunked, so its body comes with no length.
        try (LocalServer server = new LocalServer().serve("/config", "{\"level\":3}")
                .serve("/chunked", 200, "{\"level\":4}".getBytes("UTF-8"), 0, "Transfer-Encoding", "chunked")) {
            AndroidUrlRequest found = new AndroidUrlRequest(server.url("/config"));
            found.executeRequest();
            assertArrayEquals("{\"level\":3}".getBytes("UTF-8"), found.getResponseData());
            // /missing is not served, so the reply is a 404 and getResponseData must return null.
            AndroidUrlRequest missing = new AndroidUrlRequest(server.url("/missing"));
            missing.executeRequest();
            assertNull(missing.getResponseData());
            AndroidUrlRequest chunked = new AndroidUrlRequest(server.url("/chunked"));
            chunked.executeRequest();
            assertArrayEquals("a body with no length is kept", "{\"level\":4}".getBytes("UTF-8"), chunked.getResponseData());
        }
    }

    @Test
    public void instantAppFlagIsStoredOnlyFromTheInstantAppOrigin() {
        Intent elsewhere = new Intent().putExtra("origin", "store").putExtra("instantAppFinished", true);
        // A new activity is created with each intent so checkIntentForInstantAppData sees that
        // intent; the flag is stored only when origin is instantApp.
        Robolectric.buildActivity(ClawActivity.class, elsewhere).create();
        InstantAppUtils.checkIntentForInstantAppData();
        assertFalse(InstantAppUtils.getIsInstantAppDataFinished());

        Intent handover = new Intent().putExtra("origin", "instantApp").putExtra("instantAppFinished", true);
        Robolectric.buildActivity(ClawActivity.class, handover).create();
        InstantAppUtils.checkIntentForInstantAppData();
        assertTrue(InstantAppUtils.getIsInstantAppDataFinished());
        // The reset clears the stored flag again.
        InstantAppUtils.resetIsInstantAppDataFinished();
        assertFalse(InstantAppUtils.getIsInstantAppDataFinished());

        assertEquals("instantApp", IntentUtils.getStringExtra(handover, "origin"));
        // A missing extra gives null for a string and the given default for a boolean.
        assertNull(IntentUtils.getStringExtra(handover, "missing"));
        assertTrue(IntentUtils.getBooleanExtra(new Intent(), "missing", true));
    }

    @Test
    public void gdprConsentIsKeptWithAndWithoutAContext() throws InterruptedException {
        assertFalse(GdprConsent.isSet());
        // Consent set with a context and then changed without one reads the same both ways:
        // get(activity) sees the context-free false.
        GdprConsent.set(activity, true);
        assertTrue(GdprConsent.get());
        GdprConsent.set(false);
        assertTrue(GdprConsent.isSet(activity));
        assertFalse(GdprConsent.get(activity));
        GdprConsent.clear();
        // clear may take effect after it returns, so the test polls up to 50 times at 20 ms, about
        // one second, before the final check.
        for (int i = 0; i < 50 && GdprConsent.isSet(); i++) Thread.sleep(20);
        assertFalse(GdprConsent.isSet());
    }

    @Test
    public void playServicesCheckReportsWhatGoogleApiAvailabilityAnswersAndFirebaseStarts() {
        assertTrue(GpsBridge.initialize());
        // The expected answer is whatever GoogleApiAvailability reports here, so the test holds
        // whether or not Play services are present.
        boolean available = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
        assertEquals(available, GpsBridge.checkPlayServices(false));
        assertEquals(available, Engine.last("nativeGpsChecked")[0]);

        // Firebase starts with the given application id, and the default app is deleted afterwards
        // so it does not remain for other tests.
        GpsBridge.initFirebase(activity, "1:200:android:abc");
        assertEquals("1:200:android:abc", FirebaseApp.getInstance().getOptions().getApplicationId());
        GpsBridge.release();
        FirebaseApp.getInstance().delete();
    }
}
