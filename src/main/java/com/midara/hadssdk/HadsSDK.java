/*
 * Connects a rewarded-video ad service to native code. The static initializer loads the "HadsSDK"
 * native library. initialize passes the shared activity to the device and ad layers, applies the
 * config, creates the observer and then signals completion natively. showVideo records the
 * placement and registers the observer on its first use, keeping the returned id for later calls.
 * The observer tags every native callback with the last recorded placement, so events from
 * overlapping shows all report the newest one.
 */
package com.midara.hadssdk;

import android.util.Log;

import com.Nornetia.Android.ClawActivityCommon;
import com.midara.device.HA;
import com.midara.hads_controller.HadsAndroidInterface;
import com.midara.hads_interface.MidaraAdsInterface;

public class HadsSDK {
	private static final String TAG = "HadsSDK";
	private static boolean isSdkInitialized = false;
	private static boolean isDebugMode = false;

	static {
		// The library has to load before any native method runs, and that includes
		// onHadsSDKInitComplete, which initialize calls.
		System.loadLibrary("HadsSDK");
	}

	public static void log(String text) {
		if (isDebugMode) {
			Log.i(TAG, text);
		}
	}

	public static void initialize( String appID, String bPlacementID, String rPlacementID) {
		if (isSdkInitialized) {
		    return;
		}

		log(TAG + ".initialize( " + appID + ", " + bPlacementID + ", " + rPlacementID + " )");

		HA.SetActivity(ClawActivityCommon.mActivity);
		MidaraAdsInterface.nativeHadsSetContext(ClawActivityCommon.mActivity);

		// If the config is rejected, the method returns before the flag is set, so a later call
		// repeats the whole sequence.
		if (!HadsAndroidInterface.setConfig(appID, bPlacementID, rPlacementID)) {
			return;
		}

		sObserver = new LocalPlacementObserver();

		isSdkInitialized = true;
		onHadsSDKInitComplete();
	}

	/**
	 * A value of -1 means no listener is registered yet. showVideo replaces it on its first call
	 * after initialization.
	 */
	private static int sListenerId = -1;
	private static LocalPlacementObserver sObserver = null;

	public static boolean canShowVideo() {
		log(TAG + ".canShowVideo()");

		return HadsAndroidInterface.canDisplay();
	}

	/**
	 * Callbacks that fire before any showVideo call report this value.
	 */
	private static String currentPlacement = "NOT_SET";

	public static void showVideo(String placement) {
		if (!isSdkInitialized) {
			return;
		}

		log(TAG + ".showVideo( " + placement + " )");

		currentPlacement = placement;

		if (sListenerId == -1) {
			sListenerId = HadsAndroidInterface.addListener(sObserver);
		}

		HadsAndroidInterface.showPlacement(sListenerId, placement);
	}

	public static void forceUpdateTrackingIds() {
		log(TAG + ".forceUpdateTrackingIds()");
	}

	public static String getCurrentPlacement() {
		return currentPlacement;
	}


	public static native void onHadsSDKInitComplete();

	public static native void onHadsSDKVideoStarted(String placement);

	public static native void onHadsSDKVideoCompleted(String placement, boolean status);

	public static native void onHadsSDKVideoOpened(String placement);

	public static native void onHadsSDKVideoClosed(String placement);

	public static native void onHadsSDKVideoFailed(String placement);
}
