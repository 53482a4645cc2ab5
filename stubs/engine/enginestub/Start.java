// The start: runs the app under Robolectric (the Android host) with the engine stand-in, then prints
// Android's log and what the engine received. Not named like a test; run it as README says.
package enginestub;

import com.Nornetia.Android.ClawActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        ActivityController<ClawActivity> app = Robolectric.buildActivity(ClawActivity.class);
        app.create().start().resume().visible().windowFocusChanged(true);
        app.pause().stop().destroy();
        System.out.println("--- the engine received:");
        System.out.print(Engine.dump());
    }
}
