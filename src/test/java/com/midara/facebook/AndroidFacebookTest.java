/*
 * Tests the Facebook bridge against the Facebook SDK under Robolectric. Setup registers the SDK's
 * init content provider and starts the game activity, and after each test the current token and
 * profile are cleared. The tests check that automatic event logging follows consent and tracking,
 * that sign-in reports the current token and profile to the engine, that logins start
 * FacebookActivity with the expected permissions, that graph and email requests finish with error
 * results, and that the bridge's token-tracking cycle listener does not stop a later listener from
 * getting destroy.
 */
package com.midara.facebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.MainLooper.idleUntil;

import android.app.Activity;
import android.content.Intent;
import com.Nornetia.Android.ClawActivity;
import com.Nornetia.Android.ClawActivityCommon;
import com.Nornetia.Android.ClawActivityCycleListener;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.FacebookInitProvider;
import com.facebook.login.LoginClient;
import com.midara.gdpr.GdprConsent;
import enginestub.Engine;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AndroidFacebookTest {
    private ActivityController<ClawActivity> game;
    private ClawActivity activity;

    @Before
    public void start() {
        // Android creates the app's content providers at process start; Robolectric waits for a first use.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.midara.casino.FacebookInitProvider");
        game = Robolectric.buildActivity(ClawActivity.class).setup();
        activity = game.get();
        Engine.reset();
    }

    @After
    public void signOut() {
        // Both are process-wide current values, so clearing them keeps one test's sign-in out of
        // the next.
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    private static Object[] await(String name) throws InterruptedException {
        // Waits until the engine has heard the call at least once, then returns the latest
        // arguments.
        idleUntil(() -> !Engine.calls(name).isEmpty());
        return Engine.last(name);
    }

    private static AccessToken token(String value, List<String> permissions, long lifetimeMillis) {
        // Expiry is now plus lifetimeMillis, so a negative lifetime gives a token that has already
        // expired.
        return new AccessToken(value, FacebookSdk.getApplicationId(), "user-1", permissions, null, null,
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, new Date(System.currentTimeMillis() + lifetimeMillis), new Date(), new Date());
    }

    @Test
    public void startSetsAutomaticEventsFromConsentAndRoutesActivityResultsToLogin() throws Exception {
        GdprConsent.set(activity, true);
        // Constructing the bridge starts it; with consent on, it is expected to switch automatic
        // app events on. That can happen off this thread, so the setting is polled for about one
        // second.
        new AndroidFacebook();
        for (int i = 0; i < 100 && !FacebookSdk.getAutoLogAppEventsEnabled(); i++) Thread.sleep(10);
        assertTrue(FacebookSdk.getAutoLogAppEventsEnabled());

        AndroidFacebook facebook = new AndroidFacebook();
        facebook.authenticate(true, false);
        // The login shows up as an activity started for result that targets FacebookActivity.
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());
        // A canceled result with the login request code is routed to the login callback, which
        // reports signed out.
        activity.onActivityResult(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), Activity.RESULT_CANCELED, null);
        assertArrayEquals(new Object[] {false}, await("onAuthenticationChanged"));
        // Withdrawn again so consent is not left granted.
        GdprConsent.set(activity, false);
    }

    @Test
    public void signInUsesTheCurrentTokenAndProfileAndFollowsTokenChanges() throws Exception {
        AndroidFacebook facebook = new AndroidFacebook();
        facebook.authenticate(false, true);
        // With no current token, authenticate reports false at once, without waiting.
        assertArrayEquals(new Object[] {false}, Engine.last("onAuthenticationChanged"));
        assertFalse(AndroidFacebook.isAccessTokenValid());

        AccessToken.setCurrentAccessToken(token("token-1", Arrays.asList("public_profile", "user_friends"), 3600_000));
        Profile.setCurrentProfile(new Profile("user-1", "Ann", null, "Lee", "Ann Lee", null));
        // Cleared so that the next check sees only the call made by the second authenticate.
        Engine.reset();
        facebook.authenticate(false, true);
        assertArrayEquals(new Object[] {true}, Engine.last("onAuthenticationChanged"));
        assertEquals("user-1", facebook.getUserId());
        assertEquals("Ann Lee", facebook.getUserName());
        assertEquals("token-1", facebook.getAccessToken());
        assertTrue(AndroidFacebook.isAccessTokenValid());
        // A token that expired a second ago is invalid.
        assertFalse(AndroidFacebook.testAccessTokenValid(token("old", Arrays.asList("public_profile"), -1000)));

        // Changing the current token after sign-in is expected to reach the engine's token-changed
        // callback.
        AccessToken.setCurrentAccessToken(token("token-2", Arrays.asList("public_profile", "user_friends"), 3600_000));
        assertTrue(await("onAccessTokenChanged") != null);
    }

    @Test
    public void closingTheGameWhileSignedInStillReachesTheListenersAfterFacebook() {
        AccessToken.setCurrentAccessToken(token("token-1", Arrays.asList("public_profile"), 3600_000));
        Profile.setCurrentProfile(new Profile("user-1", "Ann", null, "Lee", "Ann Lee", null));
        AndroidFacebook facebook = new AndroidFacebook();
        facebook.authenticate(false, true); // tracks tokens: a cycle listener that removes itself on destroy
        List<String> steps = new ArrayList<>();
        // This proxy listener records the name of each cycle method called on it. It is added
        // after the bridge's own listener.
        ClawActivityCycleListener later = (ClawActivityCycleListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ClawActivityCycleListener.class}, (proxy, method, args) -> steps.add(method.getName()));
        ClawActivityCommon.AddCycleListener(later);
        game.pause().stop().destroy();
        // All three steps must arrive, even though the bridge's listener removes itself during
        // destroy.
        assertEquals(Arrays.asList("onActivityPause", "onActivityStop", "onActivityDestroy"), steps);
    }

    @Test
    public void autoLoginAsksForProfileFriendsAndEmail() {
        new AndroidFacebook().authenticate(true, true);
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The request is read from the bundle the login activity was started with, to check which
        // permissions it asks for.
        LoginClient.Request request = login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        assertTrue(request.getPermissions().containsAll(Arrays.asList("public_profile", "user_friends", "email")));
    }

    @Test
    public void graphRequestsEndInTheSdksErrorWithTheirCallbackId() throws Exception {
        AndroidFacebook facebook = new AndroidFacebook();
        // The request ends in the SDK's error: the engine gets false as the first argument and the
        // callback id 42 as the third.
        facebook.GraphRequest("me/friends", new HashMap<>(), "GET", 42L);
        Object[] result = await("nativeOnGraphRequestComplete");
        assertEquals(false, result[0]);
        assertEquals(42L, result[2]);

        facebook.getEmailAdress("user-1");
        // The email lookup reports an empty string when it gets no address.
        assertArrayEquals(new Object[] {""}, await("onEmailReceived"));
        // Only needs to finish without throwing.
        AndroidFacebook.deleteGameRequests();
    }

    @Test
    public void gameRequestWithoutFriendsPermissionStartsALoginInstead() throws Exception {
        AndroidFacebook facebook = new AndroidFacebook();
        // The bridge is expected to give the same answer as the SDK's dialog check.
        assertEquals(com.facebook.share.widget.GameRequestDialog.canShow(), facebook.canShowGameRequestDialog());
        java.lang.reflect.Method show = AndroidFacebook.class.getDeclaredMethod("showGameRequestDialog", String.class);
        show.setAccessible(true); // the engine calls it through JNI
        // Without a token holding user_friends, no dialog is shown and a login is started instead.
        show.invoke(facebook, "Join my table");
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());
    }

    @Test
    public void trackingAndDebugModeReachTheSdkSettings() throws Exception {
        AndroidFacebook.enableTracking();
        // The setting can change off this thread, so each direction is polled for about one
        // second.
        for (int i = 0; i < 100 && !FacebookSdk.getAutoLogAppEventsEnabled(); i++) Thread.sleep(10);
        assertTrue(FacebookSdk.getAutoLogAppEventsEnabled());
        AndroidFacebook.disableTracking();
        for (int i = 0; i < 100 && FacebookSdk.getAutoLogAppEventsEnabled(); i++) Thread.sleep(10);
        assertFalse(FacebookSdk.getAutoLogAppEventsEnabled());

        // Debug mode turns on both SDK debugging and app-event logging, and disabling it turns
        // both off.
        FacebookUtils.enableDebugMode(true);
        assertTrue(FacebookSdk.isDebugEnabled());
        assertTrue(FacebookSdk.isLoggingBehaviorEnabled(LoggingBehavior.APP_EVENTS));
        FacebookUtils.disableDebugMode();
        assertFalse(FacebookSdk.isDebugEnabled());
        assertFalse(FacebookSdk.isLoggingBehaviorEnabled(LoggingBehavior.APP_EVENTS));
    }
}
