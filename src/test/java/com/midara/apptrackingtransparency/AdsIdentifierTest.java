/*
 * Checks that the consent query reports limited tracking, passing true to the engine's
 * consent-status callback, when the advertising id cannot be read.
 */
package com.midara.apptrackingtransparency;

import static org.junit.Assert.assertEquals;

import com.Nornetia.Android.ClawActivity;
import enginestub.Engine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsIdentifierTest {
    @Test
    public void unreadableAdvertisingIdIsReportedAsLimitedTracking() {
        Robolectric.buildActivity(ClawActivity.class).setup();
        // Cleared after the activity starts, so the last recorded call comes from the query.
        Engine.reset();
        AdsIdentifier.queryConsentStatus();
        assertEquals(true, Engine.last("notifyConsentStatusChanged")[0]);
    }
}
