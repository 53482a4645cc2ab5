// Stand-in for Braze android-sdk-ui 30.4.0 (served, but its resources do not compile with the build's aapt), see BrazeInAppMessageManager.
package com.braze.push.support;

import android.text.Html;
import com.braze.configuration.BrazeConfigurationProvider;

public class HtmlUtils {
    /** The text as HTML when push HTML rendering is on, else as it is. */
    public static CharSequence getHtmlSpannedTextIfEnabled(String text, BrazeConfigurationProvider configuration) {
        if (text == null || !configuration.isPushNotificationHtmlRenderingEnabled()) return text;
        return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
    }
}
