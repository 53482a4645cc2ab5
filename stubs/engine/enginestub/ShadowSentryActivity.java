// Engine stand-in: SentryActivity's natives (the native crash layer); no minidump is pending.
package enginestub;

import com.midara.sentry.SentryActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SentryActivity.class)
public class ShadowSentryActivity {
    @Implementation
    protected static void setup(String cacheDirPath) { Engine.record("setup", cacheDirPath); }

    @Implementation
    protected static void cleanup() { Engine.record("cleanup"); }

    @Implementation
    protected static String getMinidump() { return null; }

    @Implementation
    protected static void notifyMinidumpProcessed(String minidumpPath) { Engine.record("notifyMinidumpProcessed", minidumpPath); }
}
