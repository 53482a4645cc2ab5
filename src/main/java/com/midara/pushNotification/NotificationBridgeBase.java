/*
 * Asks Android for the notification permission and reports the outcome to native code through
 * three native callbacks. onActivityCreate must run first, because it registers the permission
 * launcher on the shared activity. That launcher's result callback passes the user's choice to
 * notifyNotificationPermissionSet. requestPermission does nothing below API 33 or with a lower
 * target SDK. Otherwise it reports an existing grant, reports the rationale case once per process,
 * or shows the system dialog. isPermissionGranted reads the app-level notification switch, which
 * exists on every API level.
 */
package com.midara.pushNotification;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.Nornetia.Android.ClawActivityCommon;
import com.Nornetia.Android.ClawActivityCycleListener;
import com.midara.push.Utils;

abstract class NotificationBridgeBase  implements ClawActivityCycleListener {
	private static ActivityResultLauncher<String> requestPermissionLauncher;
	/**
	 * Static, so the rationale is reported at most once per process, and the next call after it
	 * goes straight to the system dialog.
	 */
	private static boolean wasRationaleShown = false;
	public static final String TAG="AdmNotificationBridge";



	public static boolean isPermissionGranted() {
		Utils.log(TAG,"isPermissionGranted()");

		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ClawActivityCommon.mActivity.getApplicationContext());

		return notificationManager.areNotificationsEnabled();
	}

	public static boolean isPermissionRequestingAvailable() {
		// Runtime notification permission needs both the device and the app's target SDK at 33 or above
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			return false;
		}

		int targetSdkVersion;
		try {
			Context context = ClawActivityCommon.mActivity.getApplicationContext();
			// Reached only on API 33 or later, which the PackageInfoFlags overload of
			// getPackageInfo needs.
			targetSdkVersion = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), PackageManager.PackageInfoFlags.of(0L)).applicationInfo.targetSdkVersion;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}

		return targetSdkVersion >= Build.VERSION_CODES.TIRAMISU;
	}

	public static void requestPermission() {
		Utils.log(TAG,"requestPermission()");
		if(!isPermissionRequestingAvailable()) return;

		Context context = ClawActivityCommon.mActivity.getApplicationContext();
		boolean granted = ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;

		if(granted) {
			notifyNotificationPermissionAlreadyGranted();
			return;
		}

		if(!wasRationaleShown && ActivityCompat.shouldShowRequestPermissionRationale(ClawActivityCommon.mActivity, Manifest.permission.POST_NOTIFICATIONS)) {
			notifyNotificationPermissionShouldShowRationale();
			wasRationaleShown = true;
			return;
		}


		// Relies on the launcher set in onActivityCreate; the answer arrives later through its
		// callback, not as a return value.
		requestPermissionLauncher.launch(
				Manifest.permission.POST_NOTIFICATIONS);

	}

	@Override
	public void onActivityCreate() {
		Utils.log(TAG,"onActivityCreate() - register permission request ");

		requestPermissionLauncher = ClawActivityCommon.mActivity.registerForActivityResult(
				new ActivityResultContracts.RequestPermission(),
				isGranted -> {
						notifyNotificationPermissionSet(isGranted);

				});
	}

	private static native void notifyNotificationPermissionSet(boolean set);
	private static native void notifyNotificationPermissionAlreadyGranted();
	private static native void notifyNotificationPermissionShouldShowRationale();
}
