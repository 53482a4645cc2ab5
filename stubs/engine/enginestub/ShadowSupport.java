// Engine stand-in: the support bridges' natives (HelpshiftBridge, IntercomSDK); the player's language,
// id and payer status come from engine.properties.
package enginestub;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class ShadowSupport {
    @Implements(className = "com.midara.helpshift.HelpshiftBridge")
    public static class ShadowHelpshiftBridge {
        @Implementation
        protected static String getLanguage() { return Engine.setting("supportLanguage"); }

        @Implementation
        protected static String getUserId() { return Engine.setting("supportUserId"); }

        @Implementation
        protected static boolean isPayer() { return Boolean.parseBoolean(Engine.setting("supportIsPayer")); }

        @Implementation
        protected static void notifyInitialized() { Engine.record("helpshift.notifyInitialized"); }

        @Implementation
        protected static void notifyNewConversationStarted() { Engine.record("helpshift.notifyNewConversationStarted"); }

        @Implementation
        protected static void notifyConversationReopened() { Engine.record("helpshift.notifyConversationReopened"); }

        @Implementation
        protected static void notifyConversationEnded() { Engine.record("helpshift.notifyConversationEnded"); }

        @Implementation
        protected static void notifyConversationReplied() { Engine.record("helpshift.notifyConversationReplied"); }

        @Implementation
        protected static void notifyConversationRepliedAccept() { Engine.record("helpshift.notifyConversationRepliedAccept"); }

        @Implementation
        protected static void notifyConversationRepliedRejected() { Engine.record("helpshift.notifyConversationRepliedRejected"); }

        @Implementation
        protected static void notifyOpened() { Engine.record("helpshift.notifyOpened"); }

        @Implementation
        protected static void notifyClosed() { Engine.record("helpshift.notifyClosed"); }

        @Implementation
        protected static void notifyConversationStatusChanged(String conversationID, String conversationDetailsJSON, boolean active) { Engine.record("helpshift.notifyConversationStatusChanged", conversationID, conversationDetailsJSON, active); }

        @Implementation
        protected static void notifyReceiveSupportMsgCount(int count) { Engine.record("helpshift.notifyReceiveSupportMsgCount", count); }

        @Implementation
        protected static void notifyCSATSubmitted(String rating, String feedback) { Engine.record("helpshift.notifyCSATSubmitted", rating, feedback); }

        @Implementation
        protected static void notifyChatScreenVisibilityChanged(boolean visible) { Engine.record("helpshift.notifyChatScreenVisibilityChanged", visible); }

        @Implementation
        protected static void notifyReceiveNotification(int count) { Engine.record("helpshift.notifyReceiveNotification", count); }
    }

    @Implements(className = "com.midara.intercomsdk.IntercomSDK")
    public static class ShadowIntercomSDK {
        @Implementation
        protected static void notifyUnreadMessagesCountUpdated(long unreadMessagesCount) { Engine.record("intercom.notifyUnreadMessagesCountUpdated", unreadMessagesCount); }

        @Implementation
        protected static void notifyLoginFailed(String error) { Engine.record("intercom.notifyLoginFailed", error); }

        @Implementation
        protected static void notifyLoginSucceded() { Engine.record("intercom.notifyLoginSucceded"); }

        @Implementation
        protected static void setIsInitialized(boolean isInitialized) { Engine.record("intercom.setIsInitialized", isInitialized); }

        @Implementation
        protected static void notifyAttributeUpdateFailed(String error) { Engine.record("intercom.notifyAttributeUpdateFailed", error); }
    }
}
