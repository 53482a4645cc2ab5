/*
 * Exposes the Intercom Android client through static methods and reports results back through
 * native methods. initialize has to run first, because every other call goes through
 * Intercom.client(); it also registers one unread-count listener and tells the native side that
 * setup is done. User attributes build up in one shared builder: each update method adds one field
 * and then sends everything built so far, so later updates resend earlier fields until logOutUser
 * replaces the builder. Screens are opened on the UI thread of the activity held in
 * ClawActivityCommon.mActivity. Push token registration is handed to
 * IntercomSDKFcmListenerService.
 */
package com.midara.intercomsdk;

import android.app.Application;

import com.Nornetia.Android.ClawActivityCommon;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.IntercomError;
import io.intercom.android.sdk.IntercomSpace;
import io.intercom.android.sdk.IntercomStatusCallback;
import io.intercom.android.sdk.UnreadConversationCountListener;
import io.intercom.android.sdk.UserAttributes;
import io.intercom.android.sdk.identity.Registration;

public class IntercomSDK {

    public static final boolean DEBUG = false;
    public static final String TAG = "AndroidIntercomSDK";
    /**
     * The single listener instance, registered once in initialize.
     */
    private static CustomUnreadConversationCountListener unreadConversationCountListener = new CustomUnreadConversationCountListener();
    private static UserAttributes.Builder attributesBuilder = new UserAttributes.Builder(); //cached builder, keeps the attributes set so far between updates
    /**
     * Becomes true on the first non-zero unread count and is never reset in this class, so zero
     * counts after that point are passed on.
     */
    private static boolean flagCalledAlreadyOnce = false;
    /**
     * Makes initialize run at most once.
     */
    private static boolean isInitialized = false;


    /**
     * Calls after the first one return at once, so the listener is never added twice.
     * Intercom.initialize takes the API key before the app id, which is the reverse of this
     * method's parameter order.
     */
    public static void initialize(String appID, String apiKey, Application application) {
        if (isInitialized) {
            return;
        }
        Intercom.initialize(application, apiKey, appID);
        isInitialized = true;
        setIsInitialized(isInitialized);
        Intercom.client().addUnreadConversationCountListener(unreadConversationCountListener);
    }

    /**
     * The result arrives later through the callback: success calls notifyLoginSucceded, and
     * failure passes the Intercom error message to notifyLoginFailed.
     */
    public static void logInUser(String userId) {
        Registration registration = Registration.create().withUserId(userId);
        Intercom.client().loginIdentifiedUser(registration, new IntercomStatusCallback() {
            @Override
            public void onSuccess() {
                // Recreates the builder if it is null, so the update methods have one to add to
                // after login.
                if (attributesBuilder == null) {
                    attributesBuilder = new UserAttributes.Builder();
                }
                notifyLoginSucceded();
            }

            @Override
            public void onFailure(IntercomError intercomError) {
                notifyLoginFailed(intercomError.getErrorMessage());
            }
        });
    }

    /**
     * The hash is set before logInUser, so it is already in place when the login starts.
     */
    public static void logInUserWithIdentityVerification(String hmac, String userId) {
        Intercom.client().setUserHash(hmac);
        logInUser(userId);
    }

    public static void logOutUser() {
        Intercom.client().logout();
        // A fresh builder discards attributes cached for the previous user so they are not
        // sent for the next one.
        attributesBuilder = new UserAttributes.Builder();
    }

    /**
     * Does nothing if no activity is set. The empty token makes handleTokenRefresh fetch the
     * current token from Firebase rather than send one directly.
     */
    public static void initializePushNotifications() {
        if (ClawActivityCommon.mActivity == null) {
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                IntercomSDKFcmListenerService.handleTokenRefresh("");
            }
        };
        ClawActivityCommon.mActivity.runOnUiThread(runnable);
    }

    /**
     * Like every update method, this adds one field to the shared builder and sends the full set.
     * The methods are synchronized on the class, so a build cannot run while another update is
     * changing the builder.
     */
    public static synchronized void updateEmail(String email) {
        attributesBuilder.withEmail(email);
        UpdateUserAttributes();
    }

    public static synchronized void updateSignedUpAtDate(long timestamp) {
        attributesBuilder.withSignedUpAt(timestamp);
        UpdateUserAttributes();
    }

    public static synchronized void updateName(String name) {
        attributesBuilder.withName(name);
        UpdateUserAttributes();
    }

    public static synchronized void updatePhone(String phone) {
        attributesBuilder.withPhone(phone);
        UpdateUserAttributes();
    }

    public static synchronized void updateUnsubscribeFromEmailsStatus(boolean unsubscribed) {
        attributesBuilder.withUnsubscribedFromEmails(unsubscribed);
        UpdateUserAttributes();
    }

    public static synchronized void updateLanguage(String languageId) {
        attributesBuilder.withLanguageOverride(languageId);
        UpdateUserAttributes();
    }

    public static synchronized void updateCustomAttribute(String key, String value) {
        attributesBuilder.withCustomAttribute(key, value);
        UpdateUserAttributes();
    }

    public static synchronized void updateCustomAttribute(String key, long value) {
        attributesBuilder.withCustomAttribute(key, value);
        UpdateUserAttributes();
    }

    public static synchronized void updateCustomAttribute(String key, double value) {
        attributesBuilder.withCustomAttribute(key, value);
        UpdateUserAttributes();
    }

    public static synchronized void updateCustomAttribute(String key, boolean value) {
        attributesBuilder.withCustomAttribute(key, value);
        UpdateUserAttributes();
    }

    public static void updateBottomPadding(int padding) {
        Intercom.client().setBottomPadding(padding);
    }

    /**
     * Needs ClawActivityCommon.mActivity to be set, because the present call is posted to that
     * activity's UI thread.
     */
    public static void presentHomeSpace() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Intercom.client().present();
            }
        };
        ClawActivityCommon.mActivity.runOnUiThread(runnable);
    }

    public static void presentMessenger() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Intercom.client().present(IntercomSpace.Messages);
            }
        };
        ClawActivityCommon.mActivity.runOnUiThread(runnable);
    }

    public static void presentMessengerWithPrePopulatedMessage(String prefilledMessage) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Intercom.client().displayMessageComposer(prefilledMessage);
            }
        };
        ClawActivityCommon.mActivity.runOnUiThread(runnable);
    }

    public static void hide() {
        Intercom.client().hideIntercom();
    }

    public static void logEvent(String name) {
        Intercom.client().logEvent(name);
    }

    /**
     * true maps to VISIBLE and false maps to GONE.
     */
    public static void shouldShowInAppMessages(boolean shouldShowInApp) {
        if (shouldShowInApp) {
            Intercom.client().setInAppMessageVisibility(Intercom.Visibility.VISIBLE);
        } else {
            Intercom.client().setInAppMessageVisibility(Intercom.Visibility.GONE);
        }
    }

    //MARK: - Notifications

    public static class CustomUnreadConversationCountListener implements UnreadConversationCountListener {
        /**
         * The constructor is private, so only this class can create the instance held in the
         * listener field.
         */
        private CustomUnreadConversationCountListener() {
        }

        @Override
        public void onCountUpdate(int count) {
            // Example: the counts 0, 0, 3, 0 forward only 3 and then 0. Zeros are dropped until
            // the first non-zero count arrives, and after that every count is passed on.
            if (!flagCalledAlreadyOnce && count == 0) {
                //skip zero counts until the first non-zero update arrives
            } else {
                flagCalledAlreadyOnce = true;
                notifyUnreadMessagesCountUpdated(count);
            }
        }
    }

    /**
     * Builds from the cached builder, so every field set since the last logout is sent. Success is
     * silent; only a failure message is reported to the native side.
     */
    private static void UpdateUserAttributes() {
        UserAttributes attributes = attributesBuilder.build();
        Intercom.client().updateUser(attributes, new IntercomStatusCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure(IntercomError intercomError) {
                notifyAttributeUpdateFailed(intercomError.getErrorMessage());
            }
        });
    }

    /**
     * The listener's int count is widened to long here.
     */
    private static native void notifyUnreadMessagesCountUpdated(long unreadMessagesCount);

    private static native void notifyLoginFailed(String error);

    private static native void notifyLoginSucceded();

    private static native void setIsInitialized(boolean isInitialized);

    private static native void notifyAttributeUpdateFailed(String error);
}
