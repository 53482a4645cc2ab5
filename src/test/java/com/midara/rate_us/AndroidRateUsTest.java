/*
 * Checks that, with the game activity running, a review request is accepted and returns true,
 * while launching the review after the main looper has run returns false.
 */
package com.midara.rate_us;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.Nornetia.Android.ClawActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidRateUsTest {
    @Test
    public void reviewIsRequestedButNotLaunchedWithoutThePlayStore() {
        Robolectric.buildActivity(ClawActivity.class).setup();
        assertTrue(AndroidRateUs.requestReview());
        // Runs whatever the request queued on the main looper before the launch is tried.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AndroidRateUs.launchReview());
    }
}
