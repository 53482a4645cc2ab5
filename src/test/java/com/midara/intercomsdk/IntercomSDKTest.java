/*
 * Robolectric tests of IntercomSDK, the static wrapper the engine uses for Intercom, checked
 * through the Intercom client and the Engine stub. The first test covers, in order,
 * initialization, in-app visibility, login rules, attribute updates, presenting and hiding the
 * messenger, event logging, unread counts and logout. Updates are refused with an engine
 * notification whenever no user is logged in. The second test covers the push token and an
 * Intercom push that arrives while the game activity is gone.
 */
package com.midara.intercomsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import com.Nornetia.Android.ClawActivity;
import com.Nornetia.Android.ClawActivityCommon;
import com.google.firebase.messaging.RemoteMessage;
import enginestub.Engine;
import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.push.IntercomPushClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntercomSDKTest {
    @Test
    public void messengerUserAttributesAndUnreadCountsGoThroughIntercom() {
        ClawActivity activity = Robolectric.buildActivity(ClawActivity.class).setup().get();
        Engine.reset();
        IntercomSDK.initialize("app-id", "api-key", activity.getApplication());
        assertEquals("app-id", Intercom.client().appId);
        IntercomSDK.shouldShowInAppMessages(false);
        assertEquals(Intercom.Visibility.GONE, Intercom.client().getInAppMessageVisibility());

        // Before any login the update is refused, and the engine is told the reason.
        IntercomSDK.updateName("Ann");
        assertArrayEquals(new Object[] {"No user is logged in"}, Engine.last("intercom.notifyAttributeUpdateFailed"));
        // An empty user id fails the login instead of logging in.
        IntercomSDK.logInUser("");
        assertNotNull(Engine.last("intercom.notifyLoginFailed"));
        // The hash comes first and the user id second; the client must end up with both.
        IntercomSDK.logInUserWithIdentityVerification("hmac-1", "player-1");
        assertNotNull(Engine.last("intercom.notifyLoginSucceded"));
        assertEquals("player-1", Intercom.client().getUser().getUserId());
        assertEquals("hmac-1", Intercom.client().getUserHash());
        IntercomSDK.updateEmail("ann@example.com");
        // The name from the update refused before login is expected in the attributes after login,
        // next to the email and the chips value.
        IntercomSDK.updateCustomAttribute("chips", 1250L);
        IntercomSDK.updateCustomAttribute("vip", true);
        assertEquals("ann@example.com", Intercom.client().getUserAttributes().get("email"));
        assertEquals(1250L, Intercom.client().getUserAttributes().get("chips"));
        assertEquals("Ann", Intercom.client().getUserAttributes().get("name"));

        IntercomSDK.updateBottomPadding(48);
        assertEquals(48, Intercom.client().getBottomPadding());
        // Presenting is posted to the main looper, so the looper runs before the presented space
        // is read.
        IntercomSDK.presentMessengerWithPrePopulatedMessage("Help");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Composer:Help", Intercom.client().getPresented());
        IntercomSDK.presentMessenger();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Messages", Intercom.client().getPresented());
        IntercomSDK.presentHomeSpace();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Home", Intercom.client().getPresented());
        // Hiding takes effect at once, with no looper run.
        IntercomSDK.hide();
        assertNull(Intercom.client().getPresented());
        IntercomSDK.logEvent("table_opened");
        assertEquals("table_opened", Intercom.client().getLoggedEvents().get(0));

        // Only the change to 3 is reported to the engine, as a long; setting 0 gives no call.
        Intercom.client().setUnreadConversationCount(0);
        Intercom.client().setUnreadConversationCount(3);
        assertEquals(1, Engine.calls("intercom.notifyUnreadMessagesCountUpdated").size());
        assertArrayEquals(new Object[] {3L}, Engine.last("intercom.notifyUnreadMessagesCountUpdated"));
        IntercomSDK.logOutUser();
        assertNull(Intercom.client().getUser());
        // After logout a name update is refused a second time rather than failing.
        IntercomSDK.updateName("Bob");
        assertEquals("an update after logout is refused, not a crash", 2, Engine.calls("intercom.notifyAttributeUpdateFailed").size());
    }

    @Test
    public void pushTokenAndIntercomPushesReachIntercom() throws Exception {
        ClawActivity activity = Robolectric.buildActivity(ClawActivity.class).setup().get();
        // The token reaches the push client off the calling thread, so the test polls for up to
        // 100 × 10 ms.
        IntercomSDKFcmListenerService.handleTokenRefresh("fcm-token");
        for (int i = 0; i < 100 && !"fcm-token".equals(IntercomPushClient.getToken()); i++) Thread.sleep(10);
        assertEquals("fcm-token", IntercomPushClient.getToken());

        RemoteMessage push = new RemoteMessage.Builder("sender@fcm").addData("receiver", "intercom_sdk")
                .addData("intercom_push_type", "conversation_message").addData("title", "Support").addData("body", "We replied").build();
        // With no current activity the service must still build and post the notification.
        ClawActivityCommon.mActivity = null; // the push comes while the game is closed
        Robolectric.buildService(IntercomSDKFcmListenerService.class).create().get().onMessageReceived(push);
        ClawActivityCommon.mActivity = activity;
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Handling the push creates both notification channels and posts the push's body as the
        // notification text.
        assertNotNull(notifications.getNotificationChannel("intercom_actions_channel"));
        assertNotNull(notifications.getNotificationChannel("intercom_chat_replies_channel"));
        assertEquals("We replied", shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.text"));
    }
}
