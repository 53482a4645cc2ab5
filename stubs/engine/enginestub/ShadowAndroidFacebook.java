// Engine stand-in: AndroidFacebook's natives.
package enginestub;

import com.midara.facebook.AndroidFacebook;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AndroidFacebook.class)
public class ShadowAndroidFacebook {
    @Implementation
    protected static void onAuthenticationChanged(boolean success) { Engine.record("onAuthenticationChanged", success); }

    @Implementation
    protected static void onEmailReceived(String email) { Engine.record("onEmailReceived", email); }

    @Implementation
    protected static void nativeOnGraphRequestComplete(boolean success, String response, long callbackId) { Engine.record("nativeOnGraphRequestComplete", success, response, callbackId); }

    @Implementation
    protected static void onAccessTokenChanged() { Engine.record("onAccessTokenChanged"); }
}
