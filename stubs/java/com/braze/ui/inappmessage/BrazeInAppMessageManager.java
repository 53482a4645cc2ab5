// Stand-in for Braze android-sdk-ui 30.4.0 (served, but its resources do not compile with the build's
// aapt: unit-less dimens). The in-app message manager: it takes the messages that Braze delivers to
// its subscription, asks the custom listener before showing one while an activity is registered,
// keeps the others for later, and reports dismissal. It draws no view.
package com.braze.ui.inappmessage;

import android.app.Activity;
import android.content.Context;
import com.braze.Braze;
import com.braze.models.inappmessage.IInAppMessage;
import com.braze.ui.inappmessage.listeners.IHtmlInAppMessageActionListener;
import com.braze.ui.inappmessage.listeners.IInAppMessageManagerListener;
import java.util.ArrayDeque;

public class BrazeInAppMessageManager {
    private static final BrazeInAppMessageManager instance = new BrazeInAppMessageManager();

    private final ArrayDeque<IInAppMessage> waiting = new ArrayDeque<>();
    private IInAppMessageManagerListener listener;
    private IHtmlInAppMessageActionListener htmlListener;
    private Activity activity;
    private IInAppMessage displayed;

    public static BrazeInAppMessageManager getInstance() {
        return instance;
    }

    public void setCustomInAppMessageManagerListener(IInAppMessageManagerListener listener) {
        this.listener = listener;
    }

    public void setCustomHtmlInAppMessageActionListener(IHtmlInAppMessageActionListener listener) {
        htmlListener = listener;
    }

    public IHtmlInAppMessageActionListener getHtmlInAppMessageActionListener() {
        return htmlListener;
    }

    public void ensureSubscribedToInAppMessageEvents(Context context) {
        Braze.getInstance(context).subscribeToNewInAppMessages(event -> addInAppMessage(event.getInAppMessage()));
    }

    public synchronized void registerInAppMessageManager(Activity activity) {
        this.activity = activity;
        requestDisplayInAppMessage();
    }

    public synchronized void unregisterInAppMessageManager(Activity activity) {
        this.activity = null;
    }

    public synchronized void addInAppMessage(IInAppMessage message) {
        waiting.push(message);
        requestDisplayInAppMessage();
    }

    /** Shows the newest waiting message if an activity is registered and none is showing. */
    public synchronized boolean requestDisplayInAppMessage() {
        if (activity == null || displayed != null || waiting.isEmpty()) return false;
        IInAppMessage message = waiting.pop();
        InAppMessageOperation operation = listener == null ? InAppMessageOperation.DISPLAY_NOW : listener.beforeInAppMessageDisplayed(message);
        if (operation == InAppMessageOperation.DISPLAY_LATER) waiting.push(message);
        if (operation != InAppMessageOperation.DISPLAY_NOW) return false;
        displayed = message;
        // This stub passes no view and skips beforeInAppMessageViewOpened; Braze calls that first,
        // then hands both callbacks the message's view.
        if (listener != null) listener.afterInAppMessageViewOpened(null, message);
        return true;
    }

    public synchronized void hideCurrentlyDisplayingInAppMessage(boolean dismissed) {
        IInAppMessage message = displayed;
        if (message == null) return;
        displayed = null;
        if (listener != null) {
            listener.onInAppMessageDismissed(message);
            listener.afterInAppMessageViewClosed(message);
        }
    }
}
