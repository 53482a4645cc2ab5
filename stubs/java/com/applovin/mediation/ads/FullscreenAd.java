// Stand-in for the AppLovin MAX SDK (no served version fits), an ad service: see AppLovinSdk.
// What both full-screen ad formats share: a load fills only when a test's own call made an ad ready
// for the unit; showing a loaded ad calls the listener as the SDK does.
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import java.util.HashMap;
import java.util.Map;

abstract class FullscreenAd {
    private static final Map<String, Object[]> fills = new HashMap<>();

    final String adUnitId;
    MaxAdListener listener;
    private MaxAd loaded;
    MaxReward reward;

    FullscreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    static synchronized void ready(String adUnitId, String networkName, MaxReward reward) {
        fills.put(adUnitId, new Object[] {networkName, reward});
    }

    /**
     * Calls the listener before returning; the MAX SDK loads asynchronously and calls back later.
     */
    public void loadAd() {
        Object[] fill;
        synchronized (FullscreenAd.class) {
            fill = fills.remove(adUnitId);
        }
        if (fill == null) {
            listener.onAdLoadFailed(adUnitId, new MaxError(MaxError.NO_FILL, "No Fill"));
            return;
        }
        loaded = new MaxAd((String) fill[0]);
        reward = (MaxReward) fill[1];
        listener.onAdLoaded(loaded);
    }

    public void showAd(String placement, String customData) {
        MaxAd ad = loaded;
        loaded = null;
        if (ad == null) {
            listener.onAdDisplayFailed(new MaxAd(""), new MaxError(MaxError.AD_NOT_READY, "Ad not ready"));
            return;
        }
        listener.onAdDisplayed(ad);
        played(ad);
        listener.onAdHidden(ad);
    }

    /** What the user sees between display and hide. */
    void played(MaxAd ad) {
    }
}
