// Engine stand-in: AndroidBannerController's natives; the engine takes every banner key.
package enginestub;

import com.midara.hads_controller.AndroidBannerController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AndroidBannerController.class)
public class ShadowAndroidBannerController {
    @Implementation
    protected static boolean nativeAddBannerController(String key) { Engine.record("nativeAddBannerController", key); return true; }

    @Implementation
    protected static boolean nativeRemoveBannerController(String key) { Engine.record("nativeRemoveBannerController", key); return true; }

    @Implementation
    protected static void nativeBannerShown(String key) { Engine.record("banner.nativeBannerShown", key); }

    @Implementation
    protected static void nativeOnClose(String key) { Engine.record("banner.nativeOnClose", key); }

    @Implementation
    protected static void nativeOnAction(String key) { Engine.record("banner.nativeOnAction", key); }

    @Implementation
    protected static void nativeVideoFinished(String key, boolean completed) { Engine.record("banner.nativeVideoFinished", key, completed); }

    @Implementation
    protected static void nativeVideoError(String key) { Engine.record("banner.nativeVideoError", key); }

    @Implementation
    protected static void nativeVideoStarted(String key) { Engine.record("banner.nativeVideoStarted", key); }

    @Implementation
    protected static void nativeLoadAd(String key, String uri) { Engine.record("banner.nativeLoadAd", key, uri); }

    @Implementation
    protected static void nativeStopAd(String key) { Engine.record("banner.nativeStopAd", key); }

    @Implementation
    protected static void nativeVisibilityChanged(String key, boolean show) { Engine.record("banner.nativeVisibilityChanged", key, show); }
}
