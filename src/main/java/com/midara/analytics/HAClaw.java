/*
 * Points HA at the Activity held by ClawActivityCommon.
 */
package com.midara.analytics;

import com.Nornetia.Android.ClawActivityCommon;

public class HAClaw {
	public static void InitWithClawActivity()
	{
		HA.SetActivity(ClawActivityCommon.mActivity);
	}
}
