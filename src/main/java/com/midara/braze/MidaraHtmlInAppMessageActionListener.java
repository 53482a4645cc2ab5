/*
 * Handles Braze HTML in-app message actions. Every callback hides the current message, and the
 * close and other-URL actions also report to native code through BrazeBridge. Returning true from
 * the boolean callbacks marks the action handled, so Braze's default handling is skipped.
 */
package com.midara.braze;

import android.content.Context;
import android.os.Bundle;

import com.braze.models.inappmessage.IInAppMessage;
import com.braze.ui.inappmessage.BrazeInAppMessageManager;
import com.braze.ui.inappmessage.listeners.IHtmlInAppMessageActionListener;

public class MidaraHtmlInAppMessageActionListener implements IHtmlInAppMessageActionListener {

    private final Context mContext;

    public MidaraHtmlInAppMessageActionListener(Context context) {
        this.mContext = context;
    }

    /**
     * Newsfeed links only close the message; the url is ignored.
     */
    @Override
    public boolean onNewsfeedClicked(IInAppMessage inAppMessage, String url, Bundle queryBundle) {
        // close
        BrazeInAppMessageManager.getInstance().hideCurrentlyDisplayingInAppMessage(false);

        // handled!
        return true;
    }

    /**
     * Custom events are consumed without being logged or forwarded.
     */
    @Override
    public boolean onCustomEventFired(IInAppMessage inAppMessage, String eventId, Bundle queryBundle) {

        // close
        BrazeInAppMessageManager.getInstance().hideCurrentlyDisplayingInAppMessage(false);

        // handled!
        return true;
    }

    @Override
    public void onCloseClicked(IInAppMessage inAppMessage, String url, Bundle queryBundle) {

        //Check for abButtonId
        String buttonId = null;
        // The button id comes from the abButtonId query parameter and the campaign name from the
        // c_name extra. Native code is told only when both are non-empty; a close link without
        // abButtonId just hides the message.
        if(queryBundle != null) {
            buttonId = queryBundle.getString("abButtonId");
        }

        //Check for c_name
        String campName = null;
        if(inAppMessage.getExtras() != null && !inAppMessage.getExtras().isEmpty())
            campName = inAppMessage.getExtras().get("c_name");

        if(buttonId != null && !buttonId.isEmpty() && campName != null && !campName.isEmpty())
            BrazeBridge.notifyInAppHtmlAction(buttonId, campName, inAppMessage.getExtras());

        // close message
        BrazeInAppMessageManager.getInstance().hideCurrentlyDisplayingInAppMessage(false);
    }

    @Override
    public boolean onOtherUrlAction(IInAppMessage inAppMessage, String url, Bundle queryBundle) {

        // close message
        BrazeInAppMessageManager.getInstance().hideCurrentlyDisplayingInAppMessage(false);
        // The message is hidden before the url is passed on, and nothing here opens the url
        // itself.
        BrazeBridge.notifyOtherUrlAction(url, inAppMessage.getExtras());

        // web url signal handled - override default handling
        return true;
    }

}
