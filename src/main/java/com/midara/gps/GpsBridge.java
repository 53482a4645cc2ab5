/*
 * Checks whether Google Play services is available and reports each result to native code. It
 * re-checks without any UI whenever the activity resumes while no check has yet succeeded.
 * initialize or getInstance creates the single instance and registers it with ClawActivityCommon
 * as a lifecycle listener. release unregisters and drops it, so a later getInstance registers a
 * fresh one. initFirebase separately starts a FirebaseApp from an application id alone.
 */
package com.midara.gps;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.Nornetia.Android.ClawActivityCommon;
import com.Nornetia.Android.ClawActivityCycleListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

public class GpsBridge implements ClawActivityCycleListener {

    // ===========================================================
    // Constants
    // ===========================================================

    private static final boolean DEBUG = false;
    final static private String TAG = "GpsBridge";

    /**
     * Request code for the Play services error dialog; the result of the resolution activity comes
     * back to the host activity under this code.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    // ===========================================================
    // Fields
    // ===========================================================

    private static GpsBridge s_instance;
    /**
     * Static, so it is shared by every instance and survives release; it starts false, so the
     * first resume after creation triggers a check.
     */
    private static boolean s_isGoogleServicesUpToDate;

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

    @Override
    public void onActivityCreate() {
    }

    @Override
    public void onActivityPause() {
    }

    /**
     * Checks with dialogs disabled so that a resume never opens UI. Once any check has succeeded,
     * later resumes skip checkPlayServices entirely.
     */
    @Override
    public void onActivityResume() {
        log("onActivityResume() - checking isGoogleServicesUpToDate ");

        if (!isGoogleServicesUpToDate()) {
            checkPlayServices(false);
        }
    }

    @Override
    public void onActivityRestart() {
    }

    @Override
    public void onActivityStart() {
    }

    @Override
    public void onActivityStop() {
    }

    @Override
    public void onActivityDestroy() {
    }

    // ===========================================================
    // Methods
    // ===========================================================

    public static boolean initialize() {
        log("Android GpsBridge initialize");
        // Create instance
        getInstance();

        return true;
    }

    /**
     * Does nothing when no instance exists; the static up-to-date flag is kept as it is.
     */
    public static void release() {
        log("release()");

        if(s_instance != null) {
            ClawActivityCommon.RemoveCycleListener(s_instance);
            s_instance = null;
        }
    }

    public static GpsBridge getInstance() {
        if(s_instance == null) {
            s_instance = new GpsBridge();
            log("create instance");

            ClawActivityCommon.AddCycleListener(s_instance);
        }

        return s_instance;
    }

    /**
     * Builds FirebaseOptions with only the application id set, so every other option stays at its
     * builder default.
     */
    public static void initFirebase(Context pContext, String pAppId){
        log("initFirebaseApp appId : " + pAppId);

        FirebaseApp.initializeApp(pContext,
            new FirebaseOptions.Builder()
                .setApplicationId(pAppId)
                .build());
    }

    /**
     * On success it sets the flag, tells native code true and returns true. On failure it tells
     * native code false first. For a user-resolvable error with allowUIDialogs true, it then shows
     * the Play services error dialog over ClawActivityCommon.mActivity, and cancelling that dialog
     * only logs. A failure returns the stored flag, which is false unless an earlier check
     * succeeded. Example: a first check that needs an update, with dialogs allowed, reports false,
     * shows the update dialog and returns false.
     */
    public static boolean checkPlayServices(boolean allowUIDialogs) {
        log("checkPlayServices allowUi: " + allowUIDialogs);

        final GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        final int resultCode = availability.isGooglePlayServicesAvailable(ClawActivityCommon.mActivity);
        if (resultCode != ConnectionResult.SUCCESS) {
            nativeGpsChecked(false);

            if (availability.isUserResolvableError(resultCode)) {
                if (allowUIDialogs) {
                    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            log("checkPlayServices update cancel.");
                        }
                    };

                    Dialog dialog = availability.getErrorDialog(ClawActivityCommon.mActivity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST, onCancelListener);
                    dialog.show();
                }
                log("This device has GPS - not up to date.");
            } else {
                log("This device is not supported.");
            }

            return s_isGoogleServicesUpToDate;
        }

        s_isGoogleServicesUpToDate = true;
        nativeGpsChecked(true);
        log("This device is supported - all ok");

        return s_isGoogleServicesUpToDate;
    }

    /**
     * An instance method that reads the static flag, so all instances see the same value.
     */
    public boolean isGoogleServicesUpToDate() {
        return s_isGoogleServicesUpToDate;
    }

    /**
     * Prints nothing while DEBUG is false.
     */
    private static void log(String msg)
    {
        if (DEBUG) Log.i(TAG, msg);
    }

	// ===========================================================
	// Java -> Native functions
	// ===========================================================

    private static native void nativeGpsChecked(boolean detected);
}
