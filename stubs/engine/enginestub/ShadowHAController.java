// Engine stand-in: HAController's natives. Pushed values are staged until logEvent sends them as one event.
package enginestub;

import com.midara.analytics.HAController;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(HAController.class)
public class ShadowHAController {
    private final Map<String, Object> staged = new LinkedHashMap<>();
    private String userId;

    @Implementation
    protected void init(String gameId, String pushMode, boolean sendSensitiveDataFlag, String userId) {
        this.userId = userId;
        Engine.record("HAController.init", gameId, pushMode, sendSensitiveDataFlag, userId);
    }

    @Implementation
    protected void pushBool(String key, boolean value) { staged.put(key, value); }

    @Implementation
    protected void pushInt(String key, int value) { staged.put(key, value); }

    @Implementation
    protected void pushLong(String key, long value) { staged.put(key, value); }

    @Implementation
    protected void pushFloat(String key, float value) { staged.put(key, value); }

    @Implementation
    protected void pushString(String key, String value) { staged.put(key, value); }

    @Implementation
    protected void logEvent() {
        Engine.record("HAController.logEvent", new LinkedHashMap<>(staged));
        staged.clear();
    }

    @Implementation
    protected void allowSendSensitiveData(boolean sendSensitiveDataFlag) { Engine.record("allowSendSensitiveData", sendSensitiveDataFlag); }

    @Implementation
    protected String getSessionId() { return Engine.setting("analyticsSessionId"); }

    @Implementation
    protected String getUserId() { return userId; }
}
