// Engine stand-in: HadsSDK's natives.
package enginestub;

import com.midara.hadssdk.HadsSDK;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(HadsSDK.class)
public class ShadowHadsSDK {
    @Implementation
    protected static void onHadsSDKInitComplete() { Engine.record("onHadsSDKInitComplete"); }

    @Implementation
    protected static void onHadsSDKVideoStarted(String placement) { Engine.record("onHadsSDKVideoStarted", placement); }

    @Implementation
    protected static void onHadsSDKVideoCompleted(String placement, boolean status) { Engine.record("onHadsSDKVideoCompleted", placement, status); }

    @Implementation
    protected static void onHadsSDKVideoOpened(String placement) { Engine.record("onHadsSDKVideoOpened", placement); }

    @Implementation
    protected static void onHadsSDKVideoClosed(String placement) { Engine.record("onHadsSDKVideoClosed", placement); }

    @Implementation
    protected static void onHadsSDKVideoFailed(String placement) { Engine.record("onHadsSDKVideoFailed", placement); }
}
