// Stand-in for the AppLovin MAX SDK (no served version fits), an ad service: see AppLovinSdk.
package com.applovin.mediation;

public interface MaxRewardedAdListener extends MaxAdListener {
    void onRewardedVideoStarted(MaxAd ad);

    void onRewardedVideoCompleted(MaxAd ad);

    void onUserRewarded(MaxAd ad, MaxReward reward);
}
