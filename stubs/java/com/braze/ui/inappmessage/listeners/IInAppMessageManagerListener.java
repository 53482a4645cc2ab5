// Stand-in for Braze android-sdk-ui 30.4.0 (served, but its resources do not compile with the build's aapt), see BrazeInAppMessageManager.
package com.braze.ui.inappmessage.listeners;

import android.view.View;
import com.braze.models.inappmessage.IInAppMessage;
import com.braze.models.inappmessage.MessageButton;
import com.braze.ui.inappmessage.InAppMessageOperation;

public interface IInAppMessageManagerListener {
    InAppMessageOperation beforeInAppMessageDisplayed(IInAppMessage inAppMessage);

    boolean onInAppMessageClicked(IInAppMessage inAppMessage);

    boolean onInAppMessageButtonClicked(IInAppMessage inAppMessage, MessageButton button);

    void beforeInAppMessageViewOpened(View inAppMessageView, IInAppMessage inAppMessage);

    void afterInAppMessageViewOpened(View inAppMessageView, IInAppMessage inAppMessage);

    void onInAppMessageDismissed(IInAppMessage inAppMessage);

    void beforeInAppMessageViewClosed(View inAppMessageView, IInAppMessage inAppMessage);

    void afterInAppMessageViewClosed(IInAppMessage inAppMessage);
}
