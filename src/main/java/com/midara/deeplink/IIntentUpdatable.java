/*
 * Lets DeepLink.openDeepLink hand a prepared intent to the object that init received.
 */
package com.midara.deeplink;

import android.content.Intent;

public interface IIntentUpdatable
{
    void setNewIntent(Intent intent);
}
