// Stand-in for the AppLovin MAX SDK (no served version fits: 13.1.0 lacks setIsAgeRestrictedUser and
// the rewarded-video callbacks), a plain ad service: it keeps its settings, privacy flags and user id,
// initialises and calls back, and fills no ad unless a test's own call makes one ready
// (MaxInterstitialAd.fill, MaxRewardedAd.fill).
package com.applovin.sdk;

import android.content.Context;

/**
 * initializeSdk calls the listener at once, on the caller's thread; the SDK itself initialises in
 * the background and calls back later.
 */
public class AppLovinSdk {
    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private static AppLovinSdk instance;

    private final AppLovinSdkSettings settings;
    private String mediationProvider;
    private String userIdentifier;
    private boolean initialized;
    private boolean mediationDebuggerShown;

    private AppLovinSdk(AppLovinSdkSettings settings) {
        this.settings = settings;
    }

    public static synchronized AppLovinSdk getInstance(AppLovinSdkSettings settings, Context context) {
        if (instance == null) instance = new AppLovinSdk(settings);
        return instance;
    }

    public static AppLovinSdk getInstance(Context context) {
        return getInstance(new AppLovinSdkSettings(context), context);
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public void setMediationProvider(String provider) {
        mediationProvider = provider;
    }

    public String getMediationProvider() {
        return mediationProvider;
    }

    public void setUserIdentifier(String userId) {
        userIdentifier = userId;
    }

    public String getUserIdentifier() {
        return userIdentifier;
    }

    public void initializeSdk(SdkInitializationListener listener) {
        initialized = true;
        listener.onSdkInitialized(new AppLovinSdkConfiguration());
    }

    public boolean isInitialized() {
        return initialized;
    }

    /** The debugger is a screen of the SDK's own; this stand-in only notes that it was asked for. */
    public void showMediationDebugger() {
        mediationDebuggerShown = true;
    }

    public boolean isMediationDebuggerShown() {
        return mediationDebuggerShown;
    }
}
