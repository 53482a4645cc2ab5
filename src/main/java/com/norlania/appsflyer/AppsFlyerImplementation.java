/*
 * Chooses the AppsFlyer wrapper the rest of the package calls: the Firebase-aware one when a
 * Firebase app is initialized in this process, otherwise the variant without Firebase. The
 * application context is captured from ClawActivityCommon.mActivity on first use.
 */
package com.norlania.appsflyer;

import android.content.Context;
import android.util.Log;

import com.Nornetia.Android.ClawActivityCommon;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.AppsFlyerLibWrapper;
import com.google.firebase.analytics.AppsFlyerLibWrapperInterface;
import com.google.firebase.analytics.AppsFlyerLibWrapperNoFirebase;

class AppsFlyerImplementation {
    private static Context s_context;
    private static final boolean DEBUG = false;
    private static final String TAG = "AppsFlyerImplementation";

    public AppsFlyerImplementation() {}

    /**
     * The Firebase check runs on every call, so the choice follows a Firebase app that gets
     * initialized later.
     */
    public static AppsFlyerLibWrapperInterface getAppsFlyerImplementation(){
        setContextIfNull();

        if (FirebaseApp.getApps(s_context).isEmpty() ){
            log("No running Firebase instance");
            return AppsFlyerLibWrapperNoFirebase.getInstance();
        }
        else {
            log("Running Firebase instance found");
            return AppsFlyerLibWrapper.getInstance();
        }
    }

    /**
     * Leaves the context null while no activity exists, and fills it once one does.
     */
    private static void setContextIfNull(){
        if (s_context == null && ClawActivityCommon.mActivity != null){
            s_context = ClawActivityCommon.mActivity.getApplicationContext();
        }
    }

    private static void log(String msg) {
        if (DEBUG) {
            String tag = TAG;
            int maxLenth = 126;
            if (msg.length() > maxLenth) {
                Log.d(tag, msg.substring(0, maxLenth));
                log(msg.substring(maxLenth));
            } else {
                Log.d(tag, msg);
            }
        }
    }
}
