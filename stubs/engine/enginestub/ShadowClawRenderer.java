// Engine stand-in: ClawRenderer's natives, the engine's side of the GL thread.
package enginestub;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.Nornetia.Android.ClawRenderer")
public class ShadowClawRenderer {
    @Implementation
    protected static void nativeInit(int width, int height) { Engine.record("nativeInit", width, height); }

    @Implementation
    protected static void nativeResize(int width, int height) { Engine.record("nativeResize", width, height); }

    @Implementation
    protected static void nativeRender() { Engine.record("nativeRender"); }

    @Implementation
    protected static void nativeStylusEvent(int action, int x, int y, int pointerId, int extra) { Engine.record("nativeStylusEvent", action, x, y, pointerId, extra); }

    @Implementation
    protected static void nativeKeyEvent(int action, int keyCode) { Engine.record("nativeKeyEvent", action, keyCode); }

    @Implementation
    protected static void nativeAccelerometerEvent(float x, float y, float z) { Engine.record("nativeAccelerometerEvent", x, y, z); }

    @Implementation
    protected static void nativeSensorFusionEvent(float[] rotationMatrix) { Engine.record("nativeSensorFusionEvent", (Object) rotationMatrix); }
}
