// Engine stand-in: HadsAndroidInterface's natives (libHadsSDK's placement controller), answering from
// engine.properties.
package enginestub;

import com.midara.hads_controller.HadsAndroidInterface;
import java.util.Arrays;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(HadsAndroidInterface.class)
public class ShadowHadsAndroidInterface {
    @Implementation
    protected static boolean setConfig(String newLevel, String option, String dir) {
        Engine.record("setConfig", newLevel, option, dir);
        return Boolean.parseBoolean(Engine.setting("hadsConfigAccepted"));
    }

    @Implementation
    protected static boolean canDisplay() { return Boolean.parseBoolean(Engine.setting("hadsCanDisplay")); }

    @Implementation
    protected static boolean nativeShowPlacement(String placementName) {
        Engine.record("nativeShowPlacement", placementName);
        return Arrays.asList(Engine.setting("hadsPlacements").split(",")).contains(placementName);
    }

    @Implementation
    protected static void setFallbackVideoPath(String path) { Engine.record("setFallbackVideoPath", path); }

    @Implementation
    protected static void closePlacement() { Engine.record("closePlacement"); }

    @Implementation
    protected static String getActivePlacementName() {
        List<Object[]> shown = Engine.calls("nativeShowPlacement");
        return shown.isEmpty() ? null : (String) shown.get(shown.size() - 1)[0];
    }
}
