// Stand-in for the Helpshift SDK's support screen (see Helpshift): closing it ends the session.
package com.helpshift;

import android.app.Activity;
import java.util.HashMap;

public class HelpshiftScreen extends Activity {
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Helpshift.event("helpshiftSessionEnded", new HashMap<>());
    }
}
