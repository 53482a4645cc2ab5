/*
 * Wraps Firebase Analytics so that data collection follows the stored GDPR consent, and fetches
 * the app instance id asynchronously for native code. initializeFirebase must run before
 * enableTracking or disableTracking, because both call the shared static instance without a null
 * check. logEvent instead skips silently while the instance is missing, and requestAppInstanceId
 * creates the instance on demand.
 */
package com.midara.firebase;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.Nornetia.Android.ClawActivityCommon;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.midara.gdpr.GdprConsent;

public class MidaraFirebaseAnalytics
{
    private static final String TAG = "FirebaseAnalytics";
    private static final boolean DEBUG = false;

    /**
     * Set only by initializeFirebase and null until then; every method here works through this one
     * process-wide instance.
     */
    private static FirebaseAnalytics sFirebaseAnalytics;

    private static final String PARAM_NAME_1 = "PARAM_1";

    /**
     * Collection is enabled only when a consent value is stored and it is true. With no stored
     * value, or a stored false, collection is disabled. Example: on a fresh install the key is
     * absent, isSet returns false, and disableTracking runs.
     */
    public static void initializeFirebase(boolean amazonPlatform) {
        Context applicationContext = ClawActivityCommon.mActivity.getApplicationContext();

        sFirebaseAnalytics = FirebaseAnalytics.getInstance(applicationContext);

        if (GdprConsent.isSet(applicationContext)) {
            if (GdprConsent.get(applicationContext)) {
                enableTracking();
            } else {
                disableTracking();
            }
        } else {
            disableTracking();
        }
    }

    public static void enableTracking() {
        sFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
    }

    public static void disableTracking() {
        sFirebaseAnalytics.setAnalyticsCollectionEnabled(false);
    }

    /**
     * Each event carries exactly one string parameter, under PARAM_NAME_1; calls made before
     * initialization are dropped without any log.
     */
    public static void logEvent(String evtName, String param1) {
        if (sFirebaseAnalytics != null) {
            Bundle params = new Bundle();
            params.putString(PARAM_NAME_1, param1);
            sFirebaseAnalytics.logEvent(evtName, params);
        }
    }

    public static void requestAppInstanceId() {
        if (sFirebaseAnalytics == null) {
            initializeFirebase(false);
        }

        sFirebaseAnalytics
            .getAppInstanceId()
            .addOnCompleteListener(new OnCompleteListener<String>(){
                @Override
                public void onComplete(@NonNull Task<String> pTask) {
                    // Exactly one native callback fires per request. The success callback fires
                    // for a non-null id. The failure callback fires, with a message, for an
                    // unsuccessful task, a null id or an exception from getResult.
                    if (pTask.isSuccessful()) {
                        try {
                            String appInstanceId = pTask.getResult();
                            if (null != appInstanceId) {
                                log("App instance id received: " + appInstanceId);
                                notifyAppInstanceIdReceived(appInstanceId);
                            } else {
                                notifyAppInstanceIdRequestFailedWithMessage(
                                    "Null app instance id received.");
                            }
                        } catch(Exception pException) {
                            logError("Exception while receiving app instance id.", pException);
                            notifyAppInstanceIdRequestFailedWithMessage(
                                pException.getMessage());
                        }
                    } else {
                        notifyAppInstanceIdRequestFailedWithMessage(
                            "No app instance id received.");
                    }
                }
            });
    }

    /**
     * Both log helpers print nothing while DEBUG is false.
     */
    private static void log(String pMessage) {
        if(DEBUG) Log.i(TAG, pMessage);
    }

    private static void logError(String pMessage, Throwable pThrowable) {
        if(DEBUG) Log.e(TAG, pMessage, pThrowable);
    }

    /**
     * Implemented in native code and invoked from the completion listener, which
     * addOnCompleteListener without an executor runs on the main thread.
     */
    private static native void notifyAppInstanceIdReceived(String pAppInstance);
    private static native void notifyAppInstanceIdRequestFailedWithMessage(String pErrorMessage);
}
