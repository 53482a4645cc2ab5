// Stand-in for the Intercom SDK (14.0.0's API fits but it needs androidx.compose.material, which is not
// served), a small messaging service: it keeps the logged-in user, its hash and attributes, answers the
// status callbacks (an update or login without an identity fails), reports unread counts to its
// listeners, presents and hides its messenger, and takes push tokens and pushes.
package io.intercom.android.sdk;

import android.app.Application;
import io.intercom.android.sdk.identity.Registration;
import java.util.ArrayList;
import java.util.List;

public class Intercom {
    public enum Visibility { VISIBLE, GONE }

    private static Intercom client;

    public final String appId;
    public final String apiKey;
    private final List<UnreadConversationCountListener> listeners = new ArrayList<>();
    private Registration user;
    private String userHash;
    private UserAttributes attributes;
    private Visibility inAppMessageVisibility = Visibility.VISIBLE;
    private int bottomPadding;
    private String presented;
    private final List<String> events = new ArrayList<>();

    private Intercom(String apiKey, String appId) {
        this.apiKey = apiKey;
        this.appId = appId;
    }

    public static synchronized void initialize(Application application, String apiKey, String appId) {
        client = new Intercom(apiKey, appId);
    }

    public static synchronized Intercom client() {
        if (client == null) throw new IllegalStateException("Please call Intercom.initialize() before requesting the client.");
        return client;
    }

    public void addUnreadConversationCountListener(UnreadConversationCountListener listener) {
        listeners.add(listener);
    }

    /** A conversation's unread count changes, as Intercom's server tells the client. */
    public void setUnreadConversationCount(int count) {
        for (UnreadConversationCountListener listener : listeners) listener.onCountUpdate(count);
    }

    public void setUserHash(String hash) {
        userHash = hash;
    }

    public String getUserHash() {
        return userHash;
    }

    public void loginIdentifiedUser(Registration registration, IntercomStatusCallback callback) {
        if (registration.getUserId() == null || registration.getUserId().isEmpty()) {
            callback.onFailure(new IntercomError("A user id is needed to log in"));
            return;
        }
        user = registration;
        callback.onSuccess();
    }

    public Registration getUser() {
        return user;
    }

    public void logout() {
        user = null;
        userHash = null;
        attributes = null;
    }

    public void updateUser(UserAttributes userAttributes, IntercomStatusCallback callback) {
        if (user == null) {
            callback.onFailure(new IntercomError("No user is logged in"));
            return;
        }
        attributes = userAttributes;
        callback.onSuccess();
    }

    public UserAttributes getUserAttributes() {
        return attributes;
    }

    public void setBottomPadding(int padding) {
        bottomPadding = padding;
    }

    public int getBottomPadding() {
        return bottomPadding;
    }

    public void present() {
        presented = IntercomSpace.Home.name();
    }

    public void present(IntercomSpace space) {
        presented = space.name();
    }

    public void displayMessageComposer(String message) {
        presented = "Composer:" + message;
    }

    public void hideIntercom() {
        presented = null;
    }

    /** What the messenger shows: a space's name, "Composer:" and its message, or null when hidden. */
    public String getPresented() {
        return presented;
    }

    public void logEvent(String name) {
        events.add(name);
    }

    public List<String> getLoggedEvents() {
        return events;
    }

    public void setInAppMessageVisibility(Visibility visibility) {
        inAppMessageVisibility = visibility;
    }

    public Visibility getInAppMessageVisibility() {
        return inAppMessageVisibility;
    }
}
