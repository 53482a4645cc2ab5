// Engine stand-in: com.midara.sentry.Log's natives, the engine's log; it keeps the lines.
package enginestub;

import com.midara.sentry.Log;
import java.nio.charset.StandardCharsets;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Log.class)
public class ShadowSentryLog {
    private static final StringBuilder lines = new StringBuilder();

    @Implementation
    protected static void log(int level, String tag, String message) {
        Engine.record("log", level, tag, message);
        synchronized (lines) {
            lines.append(level).append(' ').append(tag).append(": ").append(message).append('\n');
        }
    }

    @Implementation
    protected static byte[] getLog() {
        synchronized (lines) {
            return lines.toString().getBytes(StandardCharsets.UTF_8);
        }
    }
}
