// Engine stand-in: Guids' natives.
package enginestub;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.norlania.guids.Guids")
public class ShadowGuids {
    @Implementation
    protected static void notifyAdvertiserUidChanged(String uid) { Engine.record("notifyAdvertiserUidChanged", uid); }

    @Implementation
    protected static void notifyDeviceUidChanged(String uid) { Engine.record("notifyDeviceUidChanged", uid); }
}
