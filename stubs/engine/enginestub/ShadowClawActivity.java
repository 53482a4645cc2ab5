// Engine stand-in: ClawActivity's natives.
package enginestub;

import com.Nornetia.Android.ClawActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(ClawActivity.class)
public class ShadowClawActivity extends ShadowActivity {
    @Implementation
    protected static void nativeSetContext(Object activity) { Engine.record("nativeSetContext", activity); }

    @Implementation
    protected static void nativeExternalStorageChange(boolean sdCardExist) { Engine.record("nativeExternalStorageChange", sdCardExist); }

    @Implementation
    protected static int nativeCreate() { Engine.record("nativeCreate"); return Engine.intSetting("appFlags"); }

    @Implementation
    protected static int nativeGetZBufferFlag() { return Engine.intSetting("zBufferFlag"); }

    @Implementation
    protected static int nativeGetStencilFlag() { return Engine.intSetting("stencilFlag"); }

    @Implementation
    protected static int nativeGetMultisamplingFlag() { return Engine.intSetting("multisampleFlag"); }

    @Implementation
    protected static void nativeFinish() { Engine.record("nativeFinish"); }

    @Implementation
    protected static void nativeAudioFocusChange(boolean hasFocus) { Engine.record("nativeAudioFocusChange", hasFocus); }
}
