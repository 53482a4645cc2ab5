// Stand-in for the AppLovin MAX SDK (no served version fits), an ad service: see AppLovinSdk.
package com.applovin.mediation;

public class MaxAd {
    private final String networkName;

    public MaxAd(String networkName) {
        this.networkName = networkName;
    }

    public String getNetworkName() {
        return networkName;
    }
}
