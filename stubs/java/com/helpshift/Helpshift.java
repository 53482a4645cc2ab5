// Stand-in for the Helpshift SDK (not served), a small support service: it keeps the installed
// config, the logged-in user and the push token, opens the requested screen (conversation, one FAQ,
// all FAQs) as HelpshiftScreen with the config it was given, and reports to the listener the events
// the SDK sends for them: the session starting and ending, and the unread count it keeps.
package com.helpshift;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Helpshift {
    private static Map<String, Object> installConfig;
    private static HelpshiftEventsListener listener;
    private static Map<String, String> user;
    private static String pushToken;
    private static int unreadCount;

    public static void install(Application application, String appId, String domain, Map<String, Object> config) {
        if (appId == null || appId.isEmpty() || domain == null || !domain.contains(".")) throw new IllegalArgumentException("Install call failed: invalid app id or domain");
        installConfig = config;
    }

    public static Map<String, Object> getInstallConfig() {
        return installConfig;
    }

    public static void setHelpshiftEventsListener(HelpshiftEventsListener eventsListener) {
        listener = eventsListener;
    }

    public static void showConversation(Activity activity, Map<String, Object> config) {
        open(activity, "conversation", null, config);
    }

    public static void showSingleFAQ(Activity activity, String faqId, Map<String, Object> config) {
        open(activity, "faq", faqId, config);
    }

    public static void showFAQs(Activity activity, Map<String, Object> config) {
        open(activity, "faqs", null, config);
    }

    private static void open(Activity activity, String screen, String faqId, Map<String, Object> config) {
        activity.startActivity(new Intent(activity, HelpshiftScreen.class).putExtra("screen", screen)
                .putExtra("faqId", faqId).putExtra("config", (Serializable) new HashMap<>(config)));
        unreadCount = 0;
        event("helpshiftSessionStarted", new HashMap<>());
    }

    static void event(String name, Map<String, Object> data) {
        if (listener != null) listener.onEventOccurred(name, data);
    }

    public static void login(Map<String, String> userData) {
        user = userData;
    }

    public static void logout() {
        user = null;
    }

    public static Map<String, String> getUser() {
        return user;
    }

    public static void registerPushToken(String token) {
        pushToken = token;
    }

    public static String getPushToken() {
        return pushToken;
    }

    /** A reply from support while no screen is open. */
    public static void receiveMessage() {
        unreadCount++;
    }

    public static void requestUnreadMessageCount(boolean fromCache) {
        Map<String, Object> data = new HashMap<>();
        data.put("count", unreadCount);
        data.put("fromCache", fromCache);
        event("receivedUnreadMessageCount", data);
    }
}
