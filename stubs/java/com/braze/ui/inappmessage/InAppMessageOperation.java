// Stand-in for Braze android-sdk-ui 30.4.0 (served, but its resources do not compile with the build's aapt), see BrazeInAppMessageManager.
package com.braze.ui.inappmessage;

public enum InAppMessageOperation {
    DISPLAY_NOW,
    DISPLAY_LATER,
    DISCARD
}
