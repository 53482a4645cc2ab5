/*
 * Robolectric tests of HelpshiftBridge, the static layer between the game engine and the Helpshift
 * SDK. Setup creates the game activity, clears the Engine and initializes the bridge with an
 * application. Values set on the bridge are checked in the config extra of the next
 * HelpshiftScreen intent it starts: the user, tags, metadata and custom issue fields. The tests
 * also check that screen lifecycle, SDK events, message counts, pushes and push tokens come back
 * as helpshift.* engine calls. Much of the bridge's state is static, so the push test sets those
 * fields itself before it starts.
 */
package com.midara.helpshift;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.MainLooper.idleUntil;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import com.Nornetia.Android.ClawActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.helpshift.Helpshift;
import com.helpshift.HelpshiftScreen;
import enginestub.Engine;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HelpshiftBridgeTest {
    private ClawActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(ClawActivity.class).setup().get();
        // Clearing before setAppToInit and initialize keeps the notifyInitialized call that the
        // first test checks.
        Engine.reset();
        HelpshiftBridge.setAppToInit(activity.getApplication());
        HelpshiftBridge.initialize("casino.helpshift.com", "casino_platform_1");
    }

    @Test
    public void initializeInstallsTheSdkAndTellsTheEngine() {
        assertTrue(Engine.last("helpshift.notifyInitialized") != null);
        assertEquals(true, Helpshift.getInstallConfig().get("enableInAppNotification"));
        // Initialization must set a real notification icon resource, so its id is not zero.
        assertTrue((int) Helpshift.getInstallConfig().get("notificationIcon") != 0);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> openedConfig(String screen) {
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpshiftScreen.class.getName(), opened.getComponent().getClassName());
        assertEquals(screen, opened.getStringExtra("screen"));
        return (Map<String, Object>) opened.getSerializableExtra("config");
    }

    @Test
    public void userTagsDataAndIssueFieldsReachTheNextScreen() {
        HelpshiftBridge.login("player-1", "Ann");
        assertEquals("Ann", Helpshift.getUser().get("userName"));
        HelpshiftBridge.addTag("vip");
        HelpshiftBridge.addUserData("table", "blackjack");
        // A Long value is expected in the metadata as its string form, so 1250L becomes "1250".
        HelpshiftBridge.addUserData("chips", 1250L);
        // A date in the compact form with T and Z is accepted and stored under its key; an
        // unparsable one is dropped without an error.
        HelpshiftBridge.addUserDataDate("joined", "20240102T030405Z");
        HelpshiftBridge.addUserDataDate("left", "not a date");
        HelpshiftBridge.setCustomFieldSingleLine("device", "phone");
        HelpshiftBridge.setCustomFieldNumber("level", "12");
        // The single-line and number fields set above reach the config only through this call,
        // where each field becomes a map that holds its value under "value".
        HelpshiftBridge.setCustomIssueFields();
        HelpshiftBridge.showConversation("My chips vanished");
        Map<String, Object> config = openedConfig("conversation");
        assertEquals("My chips vanished", config.get("initialUserMessage"));
        assertArrayEquals(new String[] {"vip"}, (String[]) config.get("tags"));
        Map<?, ?> metadata = (Map<?, ?>) config.get("customMetadata");
        assertEquals("blackjack", metadata.get("table"));
        assertEquals("1250", metadata.get("chips"));
        assertTrue(metadata.containsKey("joined"));
        assertFalse(metadata.containsKey("left"));
        Map<?, ?> fields = (Map<?, ?>) config.get("customIssueFields");
        assertEquals("phone", ((Map<?, ?>) fields.get("device")).get("value"));

        // After the resets the tags entry is missing altogether rather than empty, and the old
        // metadata keys are gone.
        HelpshiftBridge.resetTags();
        HelpshiftBridge.resetUserData();
        HelpshiftBridge.resetCustomIssueFields();
        HelpshiftBridge.showFaqs();
        config = openedConfig("faqs");
        assertNull(config.get("tags"));
        assertFalse(((Map<?, ?>) config.get("customMetadata")).containsKey("table"));
        // Logout clears the SDK user, and a later login must set it again.
        HelpshiftBridge.logout();
        assertNull(Helpshift.getUser());
        HelpshiftBridge.login("player-1", "Ann");
        assertEquals("player-1", Helpshift.getUser().get("userId"));
    }

    @Test
    public void screensAndSdkEventsReachTheEngine() {
        // Showing a screen tells the engine it opened, and destroying the HelpshiftScreen activity
        // tells it the screen closed.
        HelpshiftBridge.showFaq("section-3");
        openedConfig("faq");
        assertTrue(Engine.last("helpshift.notifyOpened") != null);
        ActivityController<HelpshiftScreen> screen = Robolectric.buildActivity(HelpshiftScreen.class).setup();
        screen.destroy();
        assertTrue(Engine.last("helpshift.notifyClosed") != null);

        // Each SDK event name is passed to its own engine notification. The CSAT rating is passed
        // as text ("5") together with the feedback, and the widget's visible flag stays a boolean.
        HelpshiftDelegate delegate = new HelpshiftDelegate();
        delegate.onEventOccurred("conversationStart", new HashMap<>());
        delegate.onEventOccurred("conversationEnd", new HashMap<>());
        delegate.onEventOccurred("conversationReopened", new HashMap<>());
        delegate.onEventOccurred("messageAdd", new HashMap<>());
        Map<String, Object> csat = new HashMap<>();
        csat.put("rating", 5);
        csat.put("additionalFeedback", "great");
        delegate.onEventOccurred("csatSubmit", csat);
        Map<String, Object> toggle = new HashMap<>();
        toggle.put("visible", true);
        delegate.onEventOccurred("widgetToggle", toggle);
        assertTrue(Engine.last("helpshift.notifyNewConversationStarted") != null);
        assertTrue(Engine.last("helpshift.notifyConversationEnded") != null);
        assertTrue(Engine.last("helpshift.notifyConversationReopened") != null);
        assertTrue(Engine.last("helpshift.notifyConversationReplied") != null);
        assertArrayEquals(new Object[] {"5", "great"}, Engine.last("helpshift.notifyCSATSubmitted"));
        assertArrayEquals(new Object[] {true}, Engine.last("helpshift.notifyChatScreenVisibilityChanged"));

        // After two messages the remote request reports a count of 2 and raises one notification.
        Helpshift.receiveMessage();
        Helpshift.receiveMessage();
        HelpshiftBridge.requestSupportMsgCountFromRemote();
        assertArrayEquals(new Object[] {2}, Engine.last("helpshift.notifyReceiveSupportMsgCount"));
        assertArrayEquals(new Object[] {2}, Engine.last("helpshift.notifyReceiveNotification"));
        assertEquals(2, HelpshiftBridge.getSupportMsgCount());
        // The cached count is still 2, so no second notification is sent.
        HelpshiftBridge.requestSupportMsgCountFromCache();
        assertEquals("an unchanged count raises no notification", 1, Engine.calls("helpshift.notifyReceiveNotification").size());
    }

    @Test
    public void supportPushCountsPostsInTheBackgroundAndTellsTheGameInTheForeground() throws Exception {
        // Android shows the manifest's icon as the app's; Robolectric needs to be told.
        shadowOf(activity.getPackageManager()).setApplicationIcon(activity.getPackageName(), activity.getDrawable(com.midara.casino.R.drawable.icon));
        HelpshiftBridge.getInstance();
        RemoteMessage push = new RemoteMessage.Builder("sender@fcm").addData("origin", "helpshift").addData("alert", "Reply").build();
        // These static fields are set so that the push arrives with the chat closed, a zero count
        // and the game in the background.
        HelpshiftDelegate.sIsOpen = false;
        HelpshiftBridge.sSupportMsgCount = 0;
        HelpshiftBridge.sIsActivityInForegorund = false;
        // In the background a system notification is posted, and its text is the fixed "New
        // message from Support" rather than the push's alert.
        HelpshiftFcmListenerService.handleMessageReceived(push, activity, activity.getApplication());
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("New message from Support", shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.text"));

        // With the game in the foreground the push goes to the engine instead, and the second push
        // is expected to report a count of 2.
        HelpshiftBridge.sIsActivityInForegorund = true;
        HelpshiftFcmListenerService.handleMessageReceived(push, activity, activity.getApplication());
        assertArrayEquals(new Object[] {2}, Engine.last("helpshift.notifyReceiveNotification"));

        // The token is handled off the calling thread, so the test waits until the SDK has it; it
        // must also be saved in the preferences.
        HelpshiftFcmListenerService.handleNewTokenReceived("fcm-token");
        idleUntil(() -> "fcm-token".equals(Helpshift.getPushToken()));
        assertEquals("fcm-token", Helpshift.getPushToken());
        assertEquals("fcm-token", HelpshiftPushTokenManager.getFcmTokenFromPrefs(activity));

        // Launching the game from the intent saved in the posted notification marks a launch from
        // a notification and keeps the push data as JSON text, which the reset then clears to an
        // empty string.
        Intent tapped = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        ClawActivity launched = Robolectric.buildActivity(ClawActivity.class, tapped).setup().get();
        assertTrue(HelpshiftBridge.isLaunchFromNotification());
        assertTrue(HelpshiftBridge.getLastNotificationData().contains("\"origin\":\"helpshift\""));
        HelpshiftBridge.resetLastNotificationData();
        assertEquals("", HelpshiftBridge.getLastNotificationData());
    }
}
