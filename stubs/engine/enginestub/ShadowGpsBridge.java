// Engine stand-in: GpsBridge's native.
package enginestub;

import com.midara.gps.GpsBridge;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GpsBridge.class)
public class ShadowGpsBridge {
    @Implementation
    protected static void nativeGpsChecked(boolean detected) { Engine.record("nativeGpsChecked", detected); }
}
