/*
 * Translates Helpshift SDK callbacks into HelpshiftBridge notifications, logging each one.
 * onEventOccurred switches on the event name and passes the needed fields of the data map to a
 * private handler, and each handler logs and calls one bridge notifier. Session start and end
 * update the static sIsOpen flag. Session start also zeroes the bridge's sSupportMsgCount, so the
 * next positive unread count is reported as new. Each unread count is compared with that stored
 * count before a notification is raised.
 */
package com.midara.helpshift;

import com.helpshift.HelpshiftAuthenticationFailureReason;
import com.helpshift.HelpshiftEventsListener;

import java.util.Map;

public class HelpshiftDelegate implements HelpshiftEventsListener
{
    public static boolean sIsOpen = false;

    @Override
    public void onEventOccurred(String eventName, Map<String, Object> data)
    {
        // Event names not listed here fall through the switch and are ignored. Cases that read
        // data assume the SDK supplied the key, because a cast on a missing or wrongly typed value
        // throws.
        switch (eventName)
        {
            case "helpshiftSessionStarted":
                handleSessionStartedEvent();
                break;
            case "helpshiftSessionEnded":
                handleSessionEndedEvent();
                break;
            case "conversationStart":
                handleNewConversationStartedEvent(String.valueOf(data.get("message")));
                break;
            case "conversationEnd":
                handleConversationEndedEvent();
                break;
            case "messageAdd":
                handleMessageAddEvent(data);
                break;
            case "csatSubmit":
                handleCSATSubmitEvent(data);
                break;
            case "widgetToggle":
                // This is an unboxing cast, so a null or non-Boolean "visible" entry throws
                // instead of falling back to a default.
                handleWidgetToggleEvent((boolean)data.get("visible"));
                break;
            case "receivedUnreadMessageCount":
                handleUnreadMessageCountEvent(data);
                break;
            case "conversationStatus":
                handleConversationStatusEvent(data);
                break;
            case "conversationResolved":
                handleConversationResolvedEvent();
                break;
            case "conversationRejected":
                handleConversationRejectedEvent();
                break;
            case "conversationReopened":
                handleConversationReopenedEvent();
                break;
        }
    }

    @Override
    public void onUserAuthenticationFailure(HelpshiftAuthenticationFailureReason reason)
    {
        // Authentication failures are only logged; no bridge notifier is called.
        HelpshiftBridge.Log("HelpshiftUser authenticationFailed, reason: " + reason.name());
    }

    public void didReceiveNotification(int count)
    {
        HelpshiftBridge.Log("didReceiveNotification " + count);
        // A count of zero or less is logged but not forwarded.
        if(count > 0)
            HelpshiftBridge.notifyReceiveNotification(count);
    }

    private void handleSessionStartedEvent()
    {
        HelpshiftBridge.Log("handleSessionStartedEvent");
        HelpshiftBridge.notifyOpened();
        sIsOpen = true;
        // Resetting the stored count here means any positive unread count received later in this
        // session differs from it and triggers notifyReceiveNotification.
        HelpshiftBridge.sSupportMsgCount = 0;
    }

    private void handleSessionEndedEvent()
    {
        HelpshiftBridge.Log("handleSessionEndedEvent");
        HelpshiftBridge.notifyClosed();
        sIsOpen = false;
    }

    private void handleNewConversationStartedEvent(String message)
    {
        HelpshiftBridge.Log("handleNewConversationStartedEvent with message: " + (null==message ? "" : message));
        HelpshiftBridge.notifyNewConversationStarted();
    }

    private void handleConversationEndedEvent()
    {
        HelpshiftBridge.Log("handleConversationEndedEvent");
        HelpshiftBridge.notifyConversationEnded();
    }

    private void handleConversationRejectedEvent()
    {
        HelpshiftBridge.Log("handleConversationRejectedEvent");
        HelpshiftBridge.notifyConversationRepliedRejected();
    }

    private void handleConversationResolvedEvent()
    {
        HelpshiftBridge.Log("handleConversationResolvedEvent");
        // Resolved and rejected conversations map to the accept and rejected variants of the
        // replied notifier.
        HelpshiftBridge.notifyConversationRepliedAccept();
    }

    private void handleConversationReopenedEvent()
    {
        HelpshiftBridge.Log("handleConversationReopenedEvent");
        HelpshiftBridge.notifyConversationReopened();
    }

    private void handleMessageAddEvent(Map<String, Object> data)
    {
        HelpshiftBridge.Log("handleMessageAddEvent");
        HelpshiftBridge.notifyConversationReplied();
    }

    private void handleConversationStatusEvent(Map<String, Object> data)
    {
        HelpshiftBridge.Log("handleConversationStatusEvent");
        // String.valueOf turns a missing id into the text "null" rather than a null reference. The
        // open flag must be present as a Boolean.
        HelpshiftBridge.notifyConversationStatusChanged(
            String.valueOf(data.get("latestIssueId")), 
            String.valueOf(data.get("latestIssuePublishId")), 
            (boolean)data.get("open"));
    }

    private void handleCSATSubmitEvent(Map<String, Object> data)
    {
        HelpshiftBridge.Log("handleCSATSubmitEvent");
        HelpshiftBridge.notifyCSATSubmitted(
            String.valueOf(data.get("rating")), 
            String.valueOf(data.get("additionalFeedback")));
    }

    private void handleWidgetToggleEvent(boolean isVisible)
    {
        HelpshiftBridge.Log("handleWidgetToggleEvent");
        HelpshiftBridge.notifyChatScreenVisibilityChanged(isVisible);
    }

    private void handleUnreadMessageCountEvent(Map<String, Object> data)
    {
        // Both entries must be present, because the casts unbox and a missing fromCache or count
        // throws.
        boolean fromCache = (boolean)data.get("fromCache");
        int count = (int)data.get("count");

        if(fromCache)
            HelpshiftBridge.Log("Notification Count local: " + count);
        else
            HelpshiftBridge.Log("Notification Count server: " + count);

        // A notification is raised only when the count is positive and has changed since the last
        // report. For example, with a stored 2, a new 2 is skipped, a 3 notifies, and a later 0
        // does not.
        if(count > 0 && count != HelpshiftBridge.sSupportMsgCount)
            HelpshiftBridge.notifyReceiveNotification(count);
        
        // The count is stored and forwarded every time, even when it is unchanged or zero, so the
        // bridge always sees the latest value.
        HelpshiftBridge.sSupportMsgCount = count;
        HelpshiftBridge.notifyReceiveSupportMsgCount(count);
    }
}
