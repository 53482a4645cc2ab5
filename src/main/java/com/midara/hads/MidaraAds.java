/*
 * A static entry point that opens video and banner placements as activities started for a result,
 * and relays their events to one listener. init must store a non-null listener first. Until then
 * playVideo, showBanner and closeActivePlacement only log an error and return, and each on*
 * forwarder only logs. mCurrentActivity records the request code of the last placement opened,
 * which closeActivePlacement uses to finish it.
 */
package com.midara.hads;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class MidaraAds {

    /**
     * Public and static, so it is shared across the process. A later init replaces it, while a
     * null argument leaves the previous listener in place.
     */
    public static MidaraAdsListener sListener;

    /**
     * These values serve both as request codes and as the marker stored in mCurrentActivity, where
     * 0 means nothing has been opened yet.
     */
    private static final int BANNER_ACTIVITY = 1;
    private static final int VIDEO_ACTIVITY = 2;
    private static int mCurrentActivity = 0;


    public static void init(MidaraAdsListener listener) {
        if (listener == null) {
            Logger.E("Empty listener!");
            return;
        }

        MidaraAds.sListener = listener;
    }

    /**
     * videoControls needs at least four entries. Index 0, when nonzero, sets
     * closeVideoAfterWatching; index 2 goes to showX and index 3 to orientation; index 1 is not
     * read here. Both URIs are resolved with the same source, and the source goes out as its
     * ordinal. Example: {1, 0, 1, 0} gives closeVideoAfterWatching true, showX 1 and orientation
     * 0.
     */
    public static void playVideo(final Activity currentActivity, final String videoUri, final String interstitialImageUri, final Source source, final int[] videoControls) {

        if (null == MidaraAds.sListener) {
            Logger.E("MidaraAds not initialized! Please call the init() function first!");
            return;
        }

        final Uri finalVideoUri = getUri(currentActivity, videoUri, source);
        final Uri finalImageUri = getUri(currentActivity, interstitialImageUri, source);

        Logger.I("Opening video at: " + finalVideoUri.toString() + ", interstitial: " + finalImageUri.toString());

        Intent intent = new Intent(currentActivity, MidaraVideoActivity.class);
        intent.putExtra("videoUri", finalVideoUri.toString());
        intent.putExtra("imageUri", finalImageUri.toString());
        intent.putExtra("location", source.ordinal());
        intent.putExtra("closeVideoAfterWatching", videoControls[0] != 0);
        intent.putExtra("showX", videoControls[2]);
        intent.putExtra("orientation", videoControls[3]);

        safedk_Activity_startActivityForResult_206f42f0b65887e835d87ee52d14d221(currentActivity, intent, VIDEO_ACTIVITY);
        mCurrentActivity = VIDEO_ACTIVITY;
    }

    /**
     * The resolved URI travels as the intent data under ACTION_RUN, and bannerShowAnc goes under
     * the orientation key.
     */
    public static void showBanner(final Activity currentActivity, final String uri, final Source source, final int bannerShowAnc) {

        if (null == MidaraAds.sListener) {
            Logger.E("MidaraAds not initialized! Please call the init() function first!");
            return;
        }

        final Uri finalUri = getUri(currentActivity, uri, source);

        Logger.I("Opening banner at: " + finalUri.toString());

        final Intent intent = new Intent(Intent.ACTION_RUN, finalUri, currentActivity, MidaraInterstitialActivity.class);
        intent.putExtra("orientation", bannerShowAnc);
        safedk_Activity_startActivityForResult_206f42f0b65887e835d87ee52d14d221(currentActivity, intent, BANNER_ACTIVITY);
        mCurrentActivity = BANNER_ACTIVITY;
    }

    /**
     * finishActivity closes only an activity that currentActivity itself started with the recorded
     * request code.
     */
    public static void closeActivePlacement(final Activity currentActivity) {

        if (null == MidaraAds.sListener) {
            Logger.E("MidaraAds not initialized! Please call the init() function first!");
            return;
        }

        if(mCurrentActivity == 0) {
            Logger.E("MidaraAds error: attempting to close a non-existant activity!");
            return;
        }

        currentActivity.finishActivity(mCurrentActivity);
    }

    public static void onVideoStarted() {
        if (MidaraAds.sListener != null)
            MidaraAds.sListener.onVideoStarted();
        else
            Logger.E("MidaraAds::onVideoStarted listener not initialized!");
    }

    public static void onVideoFinished(final boolean isVideoAd) {
        if (MidaraAds.sListener != null) {

            MidaraAds.sListener.onVideoFinished(isVideoAd);
        }
        else
            Logger.E("MidaraAds::onVideoFinished listener not initialized!");
    }

    public static void onVideoError() {
        if (MidaraAds.sListener != null)
            MidaraAds.sListener.onVideoError();
        else
            Logger.E("MidaraAds::onVideoError listener not initialized!");
    }

    public static void onBannerShown() {
        if (MidaraAds.sListener != null)
            MidaraAds.sListener.onBannerShown();
        else
            Logger.E("MidaraAds::onBannerShown listener not initialized!");
    }

    public static void onAction() {
        if (MidaraAds.sListener != null)
            MidaraAds.sListener.onAction();
        else
            Logger.E("MidaraAds::onAction listener not initialized!");
    }

    public static void onClose() {
        if (MidaraAds.sListener != null)
            MidaraAds.sListener.onClose();
        else
            Logger.E("MidaraAds::onClose listener not initialized!");
    }

    private static Uri getUri(final Activity currentActivity, final String strUri, final Source source) {

        if (strUri.isEmpty())
            return Uri.parse("");

        switch (source) {
            case STORAGE:
                return Uri.parse("file://" + strUri);
            case PACKAGE:

            case UNDEFINED:
                return Uri.parse(strUri);
        }
        return Uri.parse(strUri);
    }

    /**
     * Logs a fixed debug line, then starts the activity for a result unless the intent is null.
     * The request code it passes is the one closeActivePlacement later hands to finishActivity.
     */
    public static void safedk_Activity_startActivityForResult_206f42f0b65887e835d87ee52d14d221(Activity activity, Intent intent, int requestCode) {
        com.safedk.android.utils.Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) return;
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The order is part of the contract, because playVideo sends the ordinal as the location
     * extra: URL 0, STORAGE 1, PACKAGE 2, UNDEFINED 3.
     */
    public enum Source {
        URL, STORAGE, PACKAGE, UNDEFINED
    }
}
