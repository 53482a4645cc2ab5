package com.Nornetia.Android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by ClawActivity for the MEDIA_* actions; any of them makes the activity re-read the
 * external storage state and tell the native side.
 */
class ExternalStorageBroadcastReceiver extends BroadcastReceiver
{
	private final ClawActivity mActivity;

	public ExternalStorageBroadcastReceiver(ClawActivity activity)
	{
		mActivity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The intent's action and data are ignored; every registered action leads to the same
		// re-read.
		mActivity.onExternalStorageChanged(true);
	}
}
