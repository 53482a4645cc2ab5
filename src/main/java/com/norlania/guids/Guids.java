/*
 * Reads two identifiers and reports each to native code. queryDeviceId reads android_id from
 * secure settings, then from system settings, and finally falls back to a fixed string.
 * queryAdvertiserId starts a GetAdvertId task from the UI thread; the task fetches the advertising
 * ID in the background and reports it only when info is returned.
 */
package com.norlania.guids;

import android.os.AsyncTask;
import android.provider.Settings;

import com.Nornetia.Android.ClawActivityCommon;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

class Guids
{
	private static final String TAG = "Guids";
	private static final boolean DEBUG = false;

	public Guids()
	{
	}

	/**
	 * Empty, so the exceptions caught in GetAdvertId are silently dropped.
	 */
	private static void log(Throwable throwable)
	{
	}

	private static native void notifyAdvertiserUidChanged(String uid);
	private static native void notifyDeviceUidChanged(String uid);

	public static void queryDeviceId()
	{
		String androidId = Settings.Secure.getString(ClawActivityCommon.mActivity.getContentResolver(), "android_id");
		// A null or empty value counts as missing and moves on to the next source.
		if (androidId == null || androidId.length() == 0)
		{
			androidId = Settings.System.getString(ClawActivityCommon.mActivity.getContentResolver(), "android_id");
			if (androidId == null || androidId.length() == 0)
			{
				// fallback to default constant DeviceUid as a last resort
				androidId = "MagicDevice";
			}
		}
		notifyDeviceUidChanged(androidId);
	}

	public static void queryAdvertiserId()
	{
		ClawActivityCommon.mActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				new GetAdvertId().execute();
			}
		});
	}

	public static class GetAdvertId extends AsyncTask<Void, Void, Void>
	{
		private GetAdvertId()
		{
		}

		@Override
		public Void doInBackground(Void... voids)
		{
			try
			{
				// The advertising ID client must not be called on the main thread, which is why
				// this call runs in doInBackground.
				final AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ClawActivityCommon.mActivity);
				if (adInfo != null)
				{
					notifyAdvertiserUidChanged(adInfo.getId());
				}
			}
			catch (GooglePlayServicesRepairableException e) {
				log(e);
			}
			catch (GooglePlayServicesNotAvailableException e) {
				log(e);
			}
			catch (IOException e) {
				log(e);
			}

			// The task yields no result; the ID only leaves through the native callback.
			return null;
		}
	}
}
