/*
 * Decides whether and how in-app messages are shown, and reports their lifecycle to BrazeBridge.
 * Before display, the message's extras map goes to the bridge, and the bridge's integer answer
 * picks the operation. A message shown at once is forced to landscape and reported as opened.
 * Clicks on the message or on its buttons only set the exit animation. Closing is reported from
 * both the dismiss and the after-close callbacks.
 */
package com.midara.braze;

import android.view.View;

import com.braze.enums.inappmessage.Orientation;
import com.braze.models.inappmessage.IInAppMessage;
import com.braze.models.inappmessage.MessageButton;
import com.braze.ui.inappmessage.InAppMessageOperation;
import com.braze.ui.inappmessage.listeners.IInAppMessageManagerListener;

import java.util.Map;

public class MidaraInAppMessageManagerListener implements IInAppMessageManagerListener
{
    @Override
    public InAppMessageOperation beforeInAppMessageDisplayed(IInAppMessage inAppMessage)
    {
        Map<String, String> iamKeyValuesMap = inAppMessage.getExtras();

        // The bridge returns an index into InAppMessageOperation.values(), so the value must lie
        // within the enum's range or the lookup throws.
        InAppMessageOperation operation = InAppMessageOperation.values()[BrazeBridge.processInAppMessage(iamKeyValuesMap)];

        if (operation == InAppMessageOperation.DISPLAY_NOW)
        {
            inAppMessage.setOrientation(Orientation.LANDSCAPE);

            BrazeBridge.notifyOpened(iamKeyValuesMap);
        }
        return operation;
    }

    @Override
    public boolean onInAppMessageClicked(IInAppMessage inAppMessage)
    {
        inAppMessage.setAnimateOut(true);
        return true;
    }

    @Override
    public boolean onInAppMessageButtonClicked(IInAppMessage inAppMessage, MessageButton button)
    {
        inAppMessage.setAnimateOut(true);
        return true;
    }

    @Override
    public void beforeInAppMessageViewOpened(View inAppMessageView, IInAppMessage inAppMessage)
    {

    }

    @Override
    public void afterInAppMessageViewOpened(View inAppMessageView, IInAppMessage inAppMessage)
    {

    }

    @Override
    public void onInAppMessageDismissed(IInAppMessage inAppMessage)
    {
        Map<String, String> iamKeyValuesMap = inAppMessage.getExtras();

        BrazeBridge.notifyClosed(iamKeyValuesMap);
    }

    @Override
    public void beforeInAppMessageViewClosed(View inAppMessageView, IInAppMessage inAppMessage)
    {

    }

    @Override
    public void afterInAppMessageViewClosed(IInAppMessage inAppMessage)
    {
        // Unlike the unconditional report in onInAppMessageDismissed, this one is sent only while
        // BrazeBridge.isIamOpen() is true.
        if (BrazeBridge.isIamOpen())
        {
            Map<String, String> iamKeyValuesMap = inAppMessage.getExtras();

            BrazeBridge.notifyClosed(iamKeyValuesMap);
        }
    }
}
