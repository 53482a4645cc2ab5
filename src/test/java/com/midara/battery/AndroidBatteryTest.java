/*
 * Tests that the battery bridge reads plug state and charge from the sticky battery broadcast.
 * With no game activity it falls back to not plugged and a charge of -1.
 */
package com.midara.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;
import com.Nornetia.Android.ClawActivity;
import com.Nornetia.Android.ClawActivityCommon;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidBatteryTest {
    @Test
    public void pluggedAndChargeComeFromTheStickyBatteryIntent() {
        // Clearing the shared activity sends both queries down their fallback path.
        ClawActivityCommon.mActivity = null;
        assertFalse(AndroidBattery.queryDevicePlugged());
        assertEquals(-1f, AndroidBattery.queryBatteryCharge(), 0);

        ClawActivity activity = Robolectric.buildActivity(ClawActivity.class).setup().get();
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100);
        activity.sendStickyBroadcast(battery);
        // A broadcast without a plug extra reads as unplugged.
        assertFalse("no plug reading is not plugged", AndroidBattery.queryDevicePlugged());
        // Charge is level over scale: 45 / 100 gives 0.45.
        assertEquals(0.45f, AndroidBattery.queryBatteryCharge(), 1e-6);

        // putExtra changes the same intent, so each later broadcast keeps level and scale and
        // differs only in the plug extra.
        activity.sendStickyBroadcast(battery.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        assertTrue(AndroidBattery.queryDevicePlugged());
        // A plug value of 0 reads as unplugged, the same as a missing one.
        activity.sendStickyBroadcast(battery.putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        assertFalse(AndroidBattery.queryDevicePlugged());
    }
}
