// Engine stand-in: MidaraAdsInterface's natives (static and instance).
package enginestub;

import com.midara.hads_interface.MidaraAdsInterface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MidaraAdsInterface.class)
public class ShadowMidaraAdsInterface {
    @Implementation
    protected static void nativeHadsSetContext(Object context) { Engine.record("nativeHadsSetContext", context); }

    @Implementation
    protected static void nativeInitStorage(String internalPath, String externalPath) { Engine.record("nativeInitStorage", internalPath, externalPath); }

    @Implementation
    protected void nativeBannerShown() { Engine.record("nativeBannerShown"); }

    @Implementation
    protected void nativeOnAction() { Engine.record("nativeOnAction"); }

    @Implementation
    protected void nativeOnClose() { Engine.record("nativeOnClose"); }

    @Implementation
    protected void nativeVideoError() { Engine.record("nativeVideoError"); }

    @Implementation
    protected void nativeVideoFinished(boolean completed) { Engine.record("nativeVideoFinished", completed); }

    @Implementation
    protected void nativeVideoStarted() { Engine.record("nativeVideoStarted"); }
}
