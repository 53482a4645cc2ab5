// The start: runs the app under Robolectric (the Android host) with the engine stand-in: the
// application MidaraApplication, then the launcher BootActivity (create, start, resume, window focus),
// then pause, stop and destroy; prints Android's log and what the engine received. Not named like a
// test; run it as README says.
package enginestub;

import com.midara.casino.BootActivity;
import com.midara.casino.MidaraApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = MidaraApplication.class)
public class Start {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        try (SentryServer server = new SentryServer()) {
            ActivityController<BootActivity> app = Robolectric.buildActivity(BootActivity.class);
            app.create().start().resume().visible().windowFocusChanged(true);
            app.pause().stop().destroy();
            System.out.println("--- the engine received:");
            System.out.print(Engine.dump());
        }
    }
}
