// Engine stand-in: AppLovin's natives.
package enginestub;

import com.midara.applovin.AppLovin;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AppLovin.class)
public class ShadowAppLovin {
    @Implementation
    protected static void onInitComplete() { Engine.record("onInitComplete"); }

    @Implementation
    protected static void onAdLoaded(int adType, String adUnitId, String adNetworkName) { Engine.record("onAdLoaded", adType, adUnitId, adNetworkName); }

    @Implementation
    protected static void onAdFailedToLoad(int adType, String adUnitId, int errorCode) { Engine.record("onAdFailedToLoad", adType, adUnitId, errorCode); }

    @Implementation
    protected static void onAdDisplayFailed(int adType, String adUnitId, String adNetworkName, int errorCode) { Engine.record("onAdDisplayFailed", adType, adUnitId, adNetworkName, errorCode); }

    @Implementation
    protected static void onAdDisplayed(int adType, String adUnitId, String adNetworkName) { Engine.record("onAdDisplayed", adType, adUnitId, adNetworkName); }

    @Implementation
    protected static void onAdVideoStarted(String adUnitId, String adNetworkName) { Engine.record("onAdVideoStarted", adUnitId, adNetworkName); }

    @Implementation
    protected static void onAdVideoCompleted(String adUnitId, String adNetworkName) { Engine.record("onAdVideoCompleted", adUnitId, adNetworkName); }

    @Implementation
    protected static void onAdClicked(int adType, String adUnitId, String adNetworkName) { Engine.record("onAdClicked", adType, adUnitId, adNetworkName); }

    @Implementation
    protected static void onAdVideoUserRewarded(String adUnitId, String adNetworkName, String rewardName, int rewardValue) { Engine.record("onAdVideoUserRewarded", adUnitId, adNetworkName, rewardName, rewardValue); }

    @Implementation
    protected static void onAdClosed(int adType, String adUnitId, String adNetworkName) { Engine.record("onAdClosed", adType, adUnitId, adNetworkName); }
}
