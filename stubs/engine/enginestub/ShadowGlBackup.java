// Engine stand-in: GlBackup's native.
package enginestub;

import com.norlania.backup.GlBackup;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GlBackup.class)
public class ShadowGlBackup {
    @Implementation
    protected static void nativeOnRestore(byte[] restoreData) { Engine.record("nativeOnRestore", (Object) restoreData); }
}
