// Engine stand-in: the attribution and deep-link natives (AppsFlyer, DeepLinkReceiver, MidaraFirebaseAnalytics).
package enginestub;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

public class ShadowAttribution {
    @Implements(className = "com.norlania.appsflyer.AppsFlyer")
    public static class ShadowAppsFlyer {
        @Implementation
        protected static void nativeNotifyDeeplinkReceived(String notification) { Engine.record("nativeNotifyDeeplinkReceived", notification); }
    }

    @Implements(className = "com.midara.deeplink.DeepLinkReceiver")
    public static class ShadowDeepLinkReceiver extends ShadowBroadcastReceiver {
        @Implementation
        protected static void nativeBroadcastDeeplink(String data) { Engine.record("nativeBroadcastDeeplink", data); }
    }

    @Implements(className = "com.midara.firebase.MidaraFirebaseAnalytics")
    public static class ShadowMidaraFirebaseAnalytics {
        @Implementation
        protected static void notifyAppInstanceIdReceived(String appInstance) { Engine.record("notifyAppInstanceIdReceived", appInstance); }

        @Implementation
        protected static void notifyAppInstanceIdRequestFailedWithMessage(String errorMessage) { Engine.record("notifyAppInstanceIdRequestFailedWithMessage", errorMessage); }
    }
}
