/*
 * Connects an activity and the MidaraAds library to native code. init must run first: it builds
 * the single listener instance, hands it to MidaraAds, keeps the activity for later calls and
 * reports internal and external storage paths to native. The static methods playVideo and
 * showBanner turn native's numeric source codes into MidaraAds.Source values; the instance
 * callbacks pass each ad event on to native.
 */
package com.midara.hads_interface;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.midara.hads.MidaraAds;
import com.midara.hads.MidaraAdsListener;
import com.safedk.android.utils.Logger;

/**
 * Static bridge between MidaraAds and native code; this single instance is the listener passed to
 * MidaraAds.init and forwards each event to native.
 */
public class MidaraAdsInterface implements MidaraAdsListener {
    private static final String name = "MidaraAdsInterface";
    private static Activity mActivity;
    private static String mInternalDir;
    private static String mExternalDir;
    private static MidaraAdsInterface sInstance;

    public static void init(Activity activity) {
        sInstance = new MidaraAdsInterface();
        // MidaraAds receives the listener before mActivity is set, so callbacks arriving this
        // early see the previous activity.
        MidaraAds.init(sInstance);
        mActivity = activity;
        try {
            // getFileStreamPath only builds a path inside the app's private files directory; the
            // file need not exist, and its parent is that directory.
            mInternalDir = mActivity.getFileStreamPath("aaa").getParentFile().getAbsolutePath();
            Log.d("HADS", "internal dir: " + mInternalDir);
            // When external storage is not mounted, mExternalDir keeps its earlier value, null on
            // first run, and that is what native receives.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                // we can read the External Storage...
                mExternalDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + mActivity.getPackageName() + "/files/";
                Log.d("HADS", "external dir: " + mExternalDir);
            }
            nativeInitStorage(mInternalDir, mExternalDir);
        } catch (Exception e) {
            // Any failure, such as a null parent path, surfaces to the caller unchecked instead of
            // leaving native storage uninitialised silently.
            throw new RuntimeException(e);
        }
    }

    public static native void nativeHadsSetContext(Object context);

    private static native void nativeInitStorage(String internalPath, String externalPath);


    public static void playVideo(String key, String video, int videoSource, int bannerSource, int[] options) {
        // options must hold at least four values, read in the order logged here; a shorter array
        // throws before playback.
        Log.d(name, "playVideo, " +
                "closeVideoAfterWatching: "
                + options[0]
                + ", isStreamed: "
                + options[1]
                + ", showX: "
                + options[2]
                + ", orientation: "
                + options[3]
                + ", vidSource: "
                + videoSource
                + ", bannerSource: "
                + bannerSource
        );
        // Source code 0 means URL and 1 means STORAGE; bannerSource is only logged and any other
        // videoSource plays nothing.
        switch (videoSource) {
            case 0:
                MidaraAds.playVideo(mActivity, key, video, MidaraAds.Source.URL, options);
                break;
            case 1:
                MidaraAds.playVideo(mActivity, key, video, MidaraAds.Source.STORAGE, options);
                break;
            default:
                Log.i(name, "Unsupported version of video source: " + videoSource);
        }
    }

    public static void showBanner(String uri, int source, int orientation) {
        // Same codes as playVideo: 0 is URL, 1 is STORAGE, and anything else is logged and
        // ignored.
        switch (source) {
            case 0:
                MidaraAds.showBanner(mActivity, uri, MidaraAds.Source.URL, orientation);
                break;
            case 1:
                MidaraAds.showBanner(mActivity, uri, MidaraAds.Source.STORAGE, orientation);
                break;
            default:
                Log.i(name, "Unsupported version of video source: " + source);
        }
    }

    public static void closeActivePlacement() {
        MidaraAds.closeActivePlacement(mActivity);
    }

    public static void openLinkInBrowser(String link) {
        Log.i(name, "opening link \"" + link + "\"");
        // Just open it in default app (i.e. browser)
        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    /**
     * Each callback maps one-to-one onto an instance native method, so native receives the
     * sInstance object created in init.
     */
    @Override
    public void onVideoStarted() {
        nativeVideoStarted();
    }

    @Override
    public void onVideoFinished(boolean completed) {
        nativeVideoFinished(completed);
    }

    @Override
    public void onVideoError() {
        nativeVideoError();
    }

    @Override
    public void onBannerShown() {
        nativeBannerShown();
    }

    @Override
    public void onAction() {
        nativeOnAction();
    }

    @Override
    public void onClose() {
        nativeOnClose();
    }

    private native void nativeBannerShown();

    private native void nativeOnAction();

    private native void nativeOnClose();

    private native void nativeVideoError();

    private native void nativeVideoFinished(boolean completed);

    private native void nativeVideoStarted();

    /**
     * A null intent is skipped; otherwise the activity starts the view intent, leaving the choice
     * of app to the system.
     */
    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    @Override
    public void onError() {
    }
}
