/*
 * Reports to native code whether ad tracking is limited, using Google Play advertising ID info
 * read on a background thread. Any failure to read that info is reported as limited (true).
 */
package com.midara.apptrackingtransparency;

import com.Nornetia.Android.ClawActivityCommon;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

class AdsIdentifier {
    /**
     * Native callback that gets true when tracking is limited or the status could not be read, and
     * false otherwise.
     */
    private static native void notifyConsentStatusChanged(boolean status);
    /**
     * The ID lookup must not run on the main thread, so it runs on a new thread. The result
     * arrives later through the native callback, not as a return value.
     */
    public static void queryConsentStatus() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ClawActivityCommon.mActivity);
                    notifyConsentStatusChanged(adInfo.isLimitAdTrackingEnabled());
                }catch (GooglePlayServicesNotAvailableException e){
                    // Every failure path reports true, so an unknown status is treated like
                    // limited tracking.
                    notifyConsentStatusChanged(true);
                    e.printStackTrace();
                }catch (GooglePlayServicesRepairableException e) {
                    notifyConsentStatusChanged(true);
                    e.printStackTrace();
                } catch (IOException e) {
                    notifyConsentStatusChanged(true);
                    e.printStackTrace();
                }catch (Exception e) {
                    notifyConsentStatusChanged(true);
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
