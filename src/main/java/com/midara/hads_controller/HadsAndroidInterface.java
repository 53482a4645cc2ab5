/*
 * Holds a list of ad listeners addressed by index and routes ad events to one active listener at a
 * time. A caller registers with addListener, keeps the returned index, and passes it to
 * showPlacement, which makes that listener active and asks native to show the placement. Event
 * methods forward to the active listener, and onClose and onError clear it after forwarding, so
 * each placement's events reach only the listener that requested it.
 */
package com.midara.hads_controller;

import android.util.Log;

import com.midara.hads.MidaraAdsListener;

import java.util.ArrayList;

public class HadsAndroidInterface {
    private static MidaraAdsListener sListener;
    /**
     * Entries are never removed, so an index returned by addListener stays valid for the life of
     * the process.
     */
    private static ArrayList<MidaraAdsListener> sListeners = new ArrayList<>();
    /**
     * Index of the active listener in sListeners, or -1 when none is active.
     */
    private static int sActiveListenerId = -1;

    public static int addListener(MidaraAdsListener listener) {
        // ArrayList.add always returns true, so this yields the new element's index: the third
        // listener added gets 2.
        return sListeners.add(listener) ? sListeners.size() - 1 : -1;
    }
    private static MidaraAdsListener getListener() {
        return sListener;
    }

    public static void showPlacement(int listenerId, String placementName) {
        // Out-of-range indexes, including -1, are ignored and the current active listener is left
        // unchanged.
        if (listenerId < 0 || listenerId >= sListeners.size()) {
            return;
        }
        synchronized (sListeners) {
            sActiveListenerId = listenerId;
            sListener = sListeners.get(listenerId);
        }
        // If native refuses the placement, the selection is undone so no later event is routed to
        // this listener.
        if (!nativeShowPlacement(placementName)) {
            clean();
        }
    }

    private static void clean() {
        sListener = null;
        sActiveListenerId = -1;
    }

    public static void onAction() {
        Log.d(MidaraAdsListener.class.getSimpleName(), "onAction");
        if (null != sListener) {
            sListener.onAction();
        }
    }

    public static void onVideoStarted() {
        Log.d(MidaraAdsListener.class.getSimpleName(), "onVideoStarted");
        if (null != sListener) {
            sListener.onVideoStarted();
        }
    }

    public static void onVideoFinished(boolean completed) {
        Log.d(MidaraAdsListener.class.getSimpleName(), "onVideoFinished: completed: " + completed);
        if (null != sListener) {
            sListener.onVideoFinished(completed);
        }
    }

    public static void onVideoError() {
        Log.d(MidaraAdsListener.class.getSimpleName(), "onVideoError");
        if (null != sListener) {
            sListener.onVideoError();
        }
    }

    public static void onBannerShown() {
        Log.d(MidaraAdsListener.class.getSimpleName(), "onBannerShown");
        if (null != sListener) {
            sListener.onBannerShown();
        }
    }

    public static void onClose() {
        Log.d(MidaraAdsListener.class.getSimpleName(), "onClose");
        if (null != sListener) {
            // Cleared after the callback, so the listener sees onClose while still active; later
            // events are then dropped.
            sListener.onClose();
            clean();
        }
    }

    public static void onError() {
        Log.d(MidaraAdsListener.class.getSimpleName(), "onError");
        if (null != sListener) {
            sListener.onError();
            clean();
        }
    }

    public static native boolean setConfig(String newLevel, String option, String dir);

    public static native boolean canDisplay();
    public static native boolean nativeShowPlacement(String placementName);
    public static native void setFallbackVideoPath(String path);
    public static native void closePlacement();
    public static native String getActivePlacementName();


}
