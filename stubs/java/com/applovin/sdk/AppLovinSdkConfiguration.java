// Stand-in for the AppLovin MAX SDK (no served version fits), an ad service: see AppLovinSdk.
package com.applovin.sdk;

/**
 * This stub has no members, unlike the SDK's configuration, which has getters such as
 * getCountryCode.
 */
public class AppLovinSdkConfiguration {
}
