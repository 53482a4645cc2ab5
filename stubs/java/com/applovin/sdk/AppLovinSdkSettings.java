// Stand-in for the AppLovin MAX SDK (no served version fits), an ad service: see AppLovinSdk.
package com.applovin.sdk;

import android.content.Context;
import java.util.List;

public class AppLovinSdkSettings {
    private List<String> initializationAdUnitIds;
    private List<String> testDeviceAdvertisingIds;
    private boolean verboseLogging;
    private boolean creativeDebuggerEnabled;

    public AppLovinSdkSettings(Context context) {
    }

    public void setInitializationAdUnitIds(List<String> ids) {
        initializationAdUnitIds = ids;
    }

    public List<String> getInitializationAdUnitIds() {
        return initializationAdUnitIds;
    }

    public void setTestDeviceAdvertisingIds(List<String> ids) {
        testDeviceAdvertisingIds = ids;
    }

    public List<String> getTestDeviceAdvertisingIds() {
        return testDeviceAdvertisingIds;
    }

    public void setVerboseLogging(boolean enabled) {
        verboseLogging = enabled;
    }

    public boolean isVerboseLoggingEnabled() {
        return verboseLogging;
    }

    public void setCreativeDebuggerEnabled(boolean enabled) {
        creativeDebuggerEnabled = enabled;
    }

    public boolean isCreativeDebuggerEnabled() {
        return creativeDebuggerEnabled;
    }
}
