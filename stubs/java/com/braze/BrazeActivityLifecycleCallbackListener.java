// Stand-in for Braze android-sdk-ui 30.4.0 (served, but its resources do not compile with the build's
// aapt): opens and closes Braze sessions with the activities and registers the in-app message manager.
package com.braze;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import com.braze.ui.inappmessage.BrazeInAppMessageManager;

public class BrazeActivityLifecycleCallbackListener implements Application.ActivityLifecycleCallbacks {
    private final boolean sessionHandling;
    private final boolean registerInAppMessageManager;

    public BrazeActivityLifecycleCallbackListener(boolean sessionHandling, boolean registerInAppMessageManager) {
        this.sessionHandling = sessionHandling;
        this.registerInAppMessageManager = registerInAppMessageManager;
    }

    public void onActivityCreated(Activity activity, Bundle state) {
        if (registerInAppMessageManager) BrazeInAppMessageManager.getInstance().ensureSubscribedToInAppMessageEvents(activity);
    }

    public void onActivityStarted(Activity activity) {
        if (sessionHandling) Braze.getInstance(activity).openSession(activity);
    }

    public void onActivityResumed(Activity activity) {
        if (registerInAppMessageManager) BrazeInAppMessageManager.getInstance().registerInAppMessageManager(activity);
    }

    public void onActivityPaused(Activity activity) {
        if (registerInAppMessageManager) BrazeInAppMessageManager.getInstance().unregisterInAppMessageManager(activity);
    }

    public void onActivityStopped(Activity activity) {
        if (sessionHandling) Braze.getInstance(activity).closeSession(activity);
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle state) {
    }

    public void onActivityDestroyed(Activity activity) {
    }
}
