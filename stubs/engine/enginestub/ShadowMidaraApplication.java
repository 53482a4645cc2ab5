// Engine stand-in: MidaraApplication's natives, answering from engine.properties.
package enginestub;

import com.midara.casino.MidaraApplication;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

@Implements(MidaraApplication.class)
public class ShadowMidaraApplication extends ShadowApplication {
    @Implementation
    protected static String getBrazeApiKey() { return Engine.setting("brazeApiKey"); }

    @Implementation
    protected static String getBrazeApiEndpoint() { return Engine.setting("brazeEndpoint"); }

    @Implementation
    protected static String getHelpshiftDomain() { return Engine.setting("helpshiftDomain"); }

    @Implementation
    protected static String getHelpshiftAppId() { return Engine.setting("helpshiftAppId"); }
}
