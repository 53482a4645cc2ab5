// Engine stand-in: BootActivity's natives, answering the keys, ids and URLs from engine.properties.
package enginestub;

import com.midara.casino.BootActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BootActivity.class)
public class ShadowBootActivity extends ShadowClawActivity {
    @Implementation
    protected static String getAppsflyerKey() { return Engine.setting("appsflyerKey"); }

    @Implementation
    protected static String getAppsflyerSenderId() { return Engine.setting("appsflyerSenderId"); }

    @Implementation
    protected static String getContactPointAppId() { return Engine.setting("intercomAppId"); }

    @Implementation
    protected static String getContactPointApiKey() { return Engine.setting("intercomApiKey"); }

    @Implementation
    protected static String getMinidumpsUrl() { return Engine.setting("crashlogUrl"); }

    @Implementation
    protected static String getDsnAddress() { return Engine.setting("sentryDsn"); }

    @Implementation
    protected static String getFeedbackUrl() { return Engine.setting("sentryFeedbackUrl"); }

    @Implementation
    protected static String getBuildType() { return Engine.setting("buildType"); }

    @Implementation
    protected static String getPackageShortName() { return Engine.setting("packageShortName"); }

    @Implementation
    protected static String getTargetName() { return Engine.setting("targetName"); }
}
