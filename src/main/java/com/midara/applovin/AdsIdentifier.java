/*
 * Looks up the device's Google advertising ID on a background AsyncTask. It hands the result to a
 * caller-supplied callback in onPostExecute. The result is null when the lookup fails.
 */
package com.midara.applovin;

import android.os.AsyncTask;

import com.Nornetia.Android.ClawActivityCommon;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

class AdsIdentifier {
	/**
	 * Only the latest callback is kept. Overlapping calls therefore all deliver their results to
	 * the callback passed last.
	 */
	private static AdsIdentifierCallback sCallback;

	public static void retrieveGAID(AdsIdentifierCallback retrievedCallback) {
		sCallback = retrievedCallback;
		new AsyncTask<Void, Void, String>() {
			@Override
			public String doInBackground(Void... voids) {
				
				AdvertisingIdClient.Info adInfo = null;
			    try {
					adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ClawActivityCommon.mActivity);
				} catch (GooglePlayServicesNotAvailableException e) {
					e.printStackTrace();
				} catch (GooglePlayServicesRepairableException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// If the lookup threw, adInfo is still null. getId then throws the
				// NullPointerException caught below, and null is returned.
				String id = null;
				try {
					id = adInfo.getId();
					// Limited ad tracking is only logged here. The ID is still returned as the SDK
					// reported it.
					final boolean isLAT = adInfo.isLimitAdTrackingEnabled();
					if (isLAT) {
						AppLovin.log("AdsIdentifier:retrieveGAID: LimitAdTrackingEnabled.Device Advertisment id will be zeroed.");
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
				return id;
			}
			@Override
			public void onPostExecute(String advertId) {
				sCallback.setGAID(advertId);
			}
		}.execute();
	}
	
	public interface AdsIdentifierCallback {
		void setGAID(String advertId);
	}
}
