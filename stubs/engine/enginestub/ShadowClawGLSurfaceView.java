// Engine stand-in: ClawGLSurfaceView's natives.
package enginestub;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

@Implements(className = "com.Nornetia.Android.ClawGLSurfaceView")
public class ShadowClawGLSurfaceView extends ShadowGLSurfaceView {
    @Implementation
    protected static void nativeSetAxis(int axis, float value) { Engine.record("nativeSetAxis", axis, value); }

    @Implementation
    protected static void nativeGamepadButton(int btn, boolean value) { Engine.record("nativeGamepadButton", btn, value); }

    @Implementation
    protected static void nativePause() { Engine.record("nativePause"); }

    @Implementation
    protected static void nativeResume() { Engine.record("nativeResume"); }
}
