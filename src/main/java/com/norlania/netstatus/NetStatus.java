/*
 * Reports the current network as an int code: 1 when Wi-Fi is connected or connecting, 2 when only
 * mobile data is, and 0 otherwise. It reads the connectivity service through the shared activity
 * in ClawActivityCommon.
 */
package com.norlania.netstatus;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.Nornetia.Android.ClawActivityCommon;

public class NetStatus
{
	public static int getStatus() {
        ConnectivityManager connectivityManager = (ConnectivityManager)ClawActivityCommon.mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo mWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mData = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // Wi-Fi is checked first, so with both links up the result is 1.
            if (mWifi != null && mWifi.isConnectedOrConnecting()) {
            	return 1;
			} else if (mData != null && mData.isConnectedOrConnecting()) {
            	return 2;
			}
        }
        // Also reached when the connectivity service is unavailable.
        return 0;
	}
}
