/*
 * Reads the sticky battery broadcast on demand to report whether the device is plugged in and what
 * fraction of charge it has. Both queries return a fallback (false or -1) when no activity or
 * broadcast is available.
 */
package com.midara.battery;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.Nornetia.Android.ClawActivityCommon;

class AndroidBattery {

	private static final int INVALID_CODE = -1;

	public static boolean queryDevicePlugged() {

		if(ClawActivityCommon.mActivity == null)
			return false;

		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Registering a null receiver only returns the last sticky ACTION_BATTERY_CHANGED intent;
		// it does not subscribe to updates.
		Intent batteryStatus = ClawActivityCommon.mActivity.registerReceiver(null, ifilter);

		if(batteryStatus == null)
			return false;

		// Are we charging / charged?
		int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, INVALID_CODE);
		// Only a positive plug type means plugged; a missing extra gives -1, which does not.
		return plugged > 0;
	}

	public static float queryBatteryCharge() {

		if(ClawActivityCommon.mActivity == null)
			return -1;

		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = ClawActivityCommon.mActivity.registerReceiver(null, ifilter);

		if(batteryStatus == null)
			return -1;

		// Get battery status
		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		// The fraction is level over scale: level 45 with scale 100 gives 0.45.
		return ((float)level)/scale;
	}

}
