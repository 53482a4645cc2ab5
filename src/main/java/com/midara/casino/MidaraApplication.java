/*
 * Process-wide setup that loads the native library and enables multidex. It then initializes
 * deep-link session tracking, Helpshift and Braze with keys read from native getters. The static
 * block loads the library before onCreate calls those getters. MultiDex.install runs in
 * attachBaseContext, which comes before onCreate.
 */
package com.midara.casino;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.midara.braze.BrazeBridge;
import com.midara.deeplink.DeepLink;
import com.midara.helpshift.HelpshiftBridge;

public class MidaraApplication extends Application {
    static {
        System.loadLibrary("ClawApp");
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        DeepLink.initSessionTracking(this);
        
        HelpshiftBridge.setAppToInit(this);
        HelpshiftBridge.initialize(getHelpshiftDomain(), getHelpshiftAppId());
        
        BrazeBridge.init(this, getBrazeApiKey(), getBrazeApiEndpoint());
    }
    
    private static native String getBrazeApiKey();
    private static native String getBrazeApiEndpoint();

    private static native String getHelpshiftDomain();
    private static native String getHelpshiftAppId();
}
