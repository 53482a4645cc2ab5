// Engine stand-in: BrazeBridge's natives. An in-app message is open between a notifyOpened and the
// next notifyClosed.
package enginestub;

import com.midara.braze.BrazeBridge;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BrazeBridge.class)
public class ShadowBrazeBridge {
    @Implementation
    protected static int processInAppMessage(Map<String, String> props) {
        Engine.record("processInAppMessage", props);
        return Engine.intSetting("brazeInAppOperation");
    }

    @Implementation
    protected static void notifyClosed(Map<String, String> props) { Engine.record("notifyClosed", props); }

    @Implementation
    protected static void notifyOpened(Map<String, String> props) { Engine.record("notifyOpened", props); }

    @Implementation
    protected static void notifyInAppHtmlAction(String buttonId, String gameActionName, Map<String, String> props) { Engine.record("notifyInAppHtmlAction", buttonId, gameActionName, props); }

    @Implementation
    protected static void notifyOtherUrlAction(String url, Map<String, String> props) { Engine.record("notifyOtherUrlAction", url, props); }

    @Implementation
    protected static boolean isIamOpen() { return Engine.calls("notifyOpened").size() > Engine.calls("notifyClosed").size(); }

    @Implementation
    protected static void notifyNotificationOnResumeLaunched() { Engine.record("notifyNotificationOnResumeLaunched"); }
}
