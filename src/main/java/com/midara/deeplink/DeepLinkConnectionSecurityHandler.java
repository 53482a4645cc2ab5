/*
 * Holds the hook that DeepLink.init calls with the application context just before it starts the
 * Branch session.
 */
package com.midara.deeplink;

import android.content.Context;

public class DeepLinkConnectionSecurityHandler {
    public static void updateConnectionSecurity(Context context) {
    }
}
