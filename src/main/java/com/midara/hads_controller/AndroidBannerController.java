/*
 * Keeps a registry from random UUID strings to banner layouts so that native code can address a
 * layout by key. setObject stores a layout and then registers its key with native; removeObject
 * drops it from the map and then unregisters it. The public static methods called with a key look
 * the layout up and forward to it or its listener, and do nothing when the key is empty or
 * unknown. The map is read and written only under the class lock, while native calls run outside
 * it.
 */
package com.midara.hads_controller;

import android.net.Uri;
import android.util.Log;

import com.midara.hads.MidaraAds;
import com.midara.hads.MidaraBannerLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final public class AndroidBannerController {
    final static private String TAG = "AndroidBannerController";
    /**
     * Shared between all callers; every access below holds the AndroidBannerController.class lock.
     */
    private static Map<String, MidaraBannerLayout> m_map = new HashMap<>();

    public static String setObject(MidaraBannerLayout object) {
        // A random UUID per call, so registering the same layout twice yields two keys that both
        // map to it.
        String uuid = UUID.randomUUID().toString();
        synchronized (AndroidBannerController.class) {
            m_map.put(uuid, object);
        }
        // The key is in the map before native hears about it, so a native callback made during
        // registration can already resolve it; the native status is only logged and the key is
        // returned even when registration fails.
        Log.d(TAG, "setObject, status: " + addBannerController(uuid));
        return uuid;
    }

    public static boolean removeObject(String key) {
        Log.d(TAG, "removeObject");
        synchronized (AndroidBannerController.class) {
            m_map.remove(key);
        }
        // The map entry is gone whether or not native succeeds; the result reported is native's
        // alone.
        return removeBannerController(key);
    }

    private static MidaraBannerLayout getObject(String key) {
        Log.d(TAG, "getObject");
        synchronized (AndroidBannerController.class) {
            return m_map.get(key);
        }
    }


    private static boolean addBannerController(String key) {
        Log.d(TAG, "addBannerController, key: " + key);
        return nativeAddBannerController(key);
    }

    private static boolean removeBannerController(String key) {
        Log.d(TAG, "removeBannerController, key: " + key);
        return nativeRemoveBannerController(key);
    }

    private static MidaraBannerLayout getLayerForKey(String key) {
        Log.d(TAG, "getLayerForKey: key: " + key);
        // The key must be non-null; an empty key is rejected here before any map lookup.
        if (key.isEmpty()) {
            Log.e(TAG, "showBanner: empty key");
            return null;
        }
        MidaraBannerLayout layer = getObject(key);
        if (layer == null) {
            Log.e(TAG, "showBanner: cannot find layer associated with key: " + key);
            return null;
        }
        return layer;
    }
    public static void showBanner(String key, String uri, int source) {
        Log.d(TAG, "showBanner: key: " + key + ", uri: " + uri + ", source: " + source);
        MidaraBannerLayout layer = getLayerForKey(key);
        if (layer == null) {
            return;
        }
        // Defaults cover unmatched codes: any source other than -1, 0 or 1 shows STORAGE with an
        // empty Uri.
        MidaraAds.Source s = MidaraAds.Source.STORAGE;
        Uri u = Uri.parse("");
        switch (source) {
            case -1:
                s = MidaraAds.Source.UNDEFINED;
                break;
            case 0:
                s = MidaraAds.Source.URL;
                u = Uri.parse(uri);
                break;
            case 1:
                s = MidaraAds.Source.STORAGE;
                u = Uri.parse("file://" + uri);
                break;
        }
        layer.showAd(s, u);
    }

    public static void adViewDidLoad(String key) {
        Log.d(TAG, "adViewDidLoad: key: " + key);
        MidaraBannerLayout layer = getLayerForKey(key);
        if (layer == null) {
            return;
        }
        // The listener is optional; with none set the event is dropped after a successful lookup.
        if (null != layer.getBannerListener()) {
            layer.getBannerListener().adViewDidLoad(layer.getImageView());
        }
    }

    public static void adViewDidFailWithError(String key, int error) {
        Log.d(TAG, "adViewDidFailWithError: key: " + key + ", status: " + error);
        MidaraBannerLayout layer = getLayerForKey(key);
        if (layer == null) {
            return;
        }
        if (null != layer.getBannerListener()) {
            layer.getBannerListener().adViewDidFailWithError(layer.getImageView(), error);
        }
    }

    public static void adViewStopShowingWithReason(String key, int reason) {
        Log.d(TAG, "adViewStopShowingWithReason: key: " + key + ", status: " + reason);
        MidaraBannerLayout layer = getLayerForKey(key);
        if (layer == null) {
            return;
        }
        if (null != layer.getBannerListener()) {
            layer.getBannerListener().adViewStopShowingWithReason(layer.getImageView(), reason);
        }
    }
    public static void callOnBannerShown(String key) {
        // Native is told first, so it sees the event even if the key no longer maps to a layout.
        nativeBannerShown(key);
        MidaraBannerLayout layer = getLayerForKey(key);
        if (layer == null) {
            return;
        }
        if (null != layer.getBannerListener()) {
            layer.getBannerListener().onBannerShown();
        }
    }

    public static void callOnAction(String key) {
        // As with callOnBannerShown, native is notified before and regardless of the layout
        // lookup.
        nativeOnAction(key);
        MidaraBannerLayout layer = getLayerForKey(key);
        if (layer == null) {
            return;
        }
        if (null != layer.getBannerListener()) {
            layer.getBannerListener().onAction();
        }
    }

    /**
     * Called only through addBannerController and removeBannerController to keep native's key set
     * in step with the map.
     */
    private static native boolean nativeAddBannerController(String key);
    private static native boolean nativeRemoveBannerController(String key);

    public static native void nativeBannerShown(String key);
    public static native void nativeOnClose(String key);
    public static native void nativeOnAction(String key);
    public static native void nativeVideoFinished(String key, boolean completed);
    public static native void nativeVideoError(String key);
    public static native void nativeVideoStarted(String key);
    public static native void nativeLoadAd(String key, String uri);
    public static native void nativeStopAd(String key);
    public static native void nativeVisibilityChanged(String key, boolean show);
}
