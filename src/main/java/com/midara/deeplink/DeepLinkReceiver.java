/*
 * Handles the in-app broadcasts that DeepLink.sendBroadcasts sends. It joins the intent's data URI
 * with its branch_data extra, passes the result to native code, then removes all extras from the
 * current activity's intent.
 */
package com.midara.deeplink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.Nornetia.Android.ClawActivityCommon;
import com.midara.IntentUtils;

public class DeepLinkReceiver extends BroadcastReceiver {
    public static final String TAG = "BranchIoDeepLinkReceiver";
    public static final boolean DEBUG = false;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String branchDataKey = ClawActivityCommon.mActivity.getApplicationContext().getPackageName() + ".branch_data";
        String branchDataValue = IntentUtils.getStringExtra(intent, branchDataKey);

        String deepLinkString = intent.getData().toString()+"?branch_data:"+branchDataValue;

        nativeBroadcastDeeplink(deepLinkString);

        // clear intent (clear branch_data key too)
        ClawActivityCommon.mActivity.getIntent().replaceExtras((Bundle)null);
    }

    /**
     * Implemented in native code, so its library must be loaded before any broadcast arrives.
     */
    private static native void nativeBroadcastDeeplink(String data);
}
