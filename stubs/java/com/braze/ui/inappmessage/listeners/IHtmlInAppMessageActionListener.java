// Stand-in for Braze android-sdk-ui 30.4.0 (served, but its resources do not compile with the build's aapt), see BrazeInAppMessageManager.
package com.braze.ui.inappmessage.listeners;

import android.os.Bundle;
import com.braze.models.inappmessage.IInAppMessage;

public interface IHtmlInAppMessageActionListener {
    boolean onNewsfeedClicked(IInAppMessage inAppMessage, String url, Bundle queryBundle);

    boolean onCustomEventFired(IInAppMessage inAppMessage, String url, Bundle queryBundle);

    void onCloseClicked(IInAppMessage inAppMessage, String url, Bundle queryBundle);

    boolean onOtherUrlAction(IInAppMessage inAppMessage, String url, Bundle queryBundle);
}
