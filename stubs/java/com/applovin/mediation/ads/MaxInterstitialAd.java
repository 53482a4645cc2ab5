// Stand-in for the AppLovin MAX SDK (no served version fits), an ad service: see AppLovinSdk.
package com.applovin.mediation.ads;

import android.app.Activity;
import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd extends FullscreenAd {
    public MaxInterstitialAd(String adUnitId, Activity activity) {
        super(adUnitId);
    }

    /** A test's own call: the next load of the unit fills with an ad from that network. */
    public static void fill(String adUnitId, String networkName) {
        ready(adUnitId, networkName, null);
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }
}
