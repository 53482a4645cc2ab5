// Engine stand-in: the game's push natives (NotificationBridge, NotificationBridgeBase).
package enginestub;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class ShadowNotifications {
    @Implements(className = "com.midara.pushNotification.NotificationBridge")
    public static class ShadowNotificationBridge {
        @Implementation
        protected static void nativeNotificationLaunch(String trackingID, boolean isSilent) { Engine.record("nativeNotificationLaunch", trackingID, isSilent); }

        @Implementation
        protected static void nativeNotificationRewardTokenReceived() { Engine.record("nativeNotificationRewardTokenReceived"); }

        @Implementation
        protected static void nativeSetDeviceToken(String token) { Engine.record("nativeSetDeviceToken", token); }
    }

    @Implements(className = "com.midara.pushNotification.NotificationBridgeBase")
    public static class ShadowNotificationBridgeBase {
        @Implementation
        protected static void notifyNotificationPermissionSet(boolean set) { Engine.record("notifyNotificationPermissionSet", set); }

        @Implementation
        protected static void notifyNotificationPermissionAlreadyGranted() { Engine.record("notifyNotificationPermissionAlreadyGranted"); }

        @Implementation
        protected static void notifyNotificationPermissionShouldShowRationale() { Engine.record("notifyNotificationPermissionShouldShowRationale"); }
    }
}
