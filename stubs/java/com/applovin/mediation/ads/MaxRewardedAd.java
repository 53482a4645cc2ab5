// Stand-in for the AppLovin MAX SDK (no served version fits), an ad service: see AppLovinSdk.
package com.applovin.mediation.ads;

import android.app.Activity;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd extends FullscreenAd {
    private static final Map<String, MaxRewardedAd> instances = new HashMap<>();

    private MaxRewardedAd(String adUnitId) {
        super(adUnitId);
    }

    public static synchronized MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        return instances.computeIfAbsent(adUnitId, MaxRewardedAd::new);
    }

    /** A test's own call: the next load of the unit fills with an ad from that network, paying that reward. */
    public static void fill(String adUnitId, String networkName, String rewardLabel, int rewardAmount) {
        ready(adUnitId, networkName, new MaxReward(rewardLabel, rewardAmount));
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    @Override
    void played(MaxAd ad) {
        MaxRewardedAdListener rewarded = (MaxRewardedAdListener) listener;
        rewarded.onRewardedVideoStarted(ad);
        rewarded.onRewardedVideoCompleted(ad);
        rewarded.onUserRewarded(ad, reward);
    }
}
