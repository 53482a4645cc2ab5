// Engine stand-in: ClawActivityCommon's natives.
package enginestub;

import com.Nornetia.Android.ClawActivityCommon;
import java.io.FileDescriptor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ClawActivityCommon.class)
public class ShadowClawActivityCommon {
    @Implementation
    protected static void nativeFillAndroidFD(FileDescriptor wrapper, int offset, int length) { Engine.record("nativeFillAndroidFD", wrapper, offset, length); }

    @Implementation
    protected static void nativeOnText(String text) { Engine.record("nativeOnText", text); }

    @Implementation
    protected static void nativeOnTextNewLine() { Engine.record("nativeOnTextNewLine"); }

    @Implementation
    protected static void nativeSetVkbRect(int x, int y, int width, int height) { Engine.record("nativeSetVkbRect", x, y, width, height); }
}
