// Engine stand-in: apptrackingtransparency.AdsIdentifier's native.
package enginestub;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.midara.apptrackingtransparency.AdsIdentifier")
public class ShadowTrackingConsent {
    @Implementation
    protected static void notifyConsentStatusChanged(boolean status) { Engine.record("notifyConsentStatusChanged", status); }
}
