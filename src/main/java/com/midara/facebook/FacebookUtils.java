/*
 * Debug logging under the tag "AndroidFacebook", gated by a static flag that starts off. Enabling
 * debug mode can also turn on the SDK's debug output and app-event logging, and disabling it
 * clears both.
 */
package com.midara.facebook;

import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;

public class FacebookUtils
{
	public static void Log(String message)
	{
		if (DEBUG)
			Log.d(TAG, message);
	}

	public static void Log(Exception exception)
	{
		if (DEBUG)
			Log.e(TAG, exception.getMessage(), exception);
	}

	public static void enableDebugMode(boolean isSDKDebugOn)
	{
		DEBUG = true;

		if (isSDKDebugOn)
		{
			FacebookSdk.setIsDebugEnabled(true);
			FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
		}
	}

	public static void disableDebugMode()
	{
		DEBUG = false;

		FacebookSdk.setIsDebugEnabled(false);
		FacebookSdk.clearLoggingBehaviors();
	}

	private static boolean DEBUG = false;
	private static final String TAG = "AndroidFacebook";
}
