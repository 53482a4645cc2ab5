/*
 * Checks that Guids passes the Android ID to the engine and that an advertiser-ID query here
 * passes nothing, by reading the calls Engine recorded.
 */
package com.norlania.guids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import com.Nornetia.Android.ClawActivity;
import enginestub.Engine;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class GuidsTest {
    @Test
    public void deviceIdIsReportedAndNoAdvertiserIdWithoutPlayServices() throws InterruptedException {
        ClawActivity activity = Robolectric.buildActivity(ClawActivity.class).setup().get();
        // Cleared after the activity has started, so calls recorded during startup cannot answer
        // the checks below.
        Engine.reset();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        Guids.queryDeviceId();
        assertEquals("a1b2c3", Engine.last("notifyDeviceUidChanged")[0]);

        // A real single-thread executor runs the AsyncTask background work, the main looper is
        // idled for posted work, and awaitTermination makes sure that work has ended before the
        // absence of any call is checked.
        ExecutorService background = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(background);
        Guids.queryAdvertiserId();
        shadowOf(Looper.getMainLooper()).idle();
        background.shutdown();
        assertTrue(background.awaitTermination(10, TimeUnit.SECONDS));
        assertTrue(Engine.calls("notifyAdvertiserUidChanged").isEmpty());
    }
}
