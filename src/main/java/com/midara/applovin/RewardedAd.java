/*
 * Wraps one MAX rewarded ad unit with the same AdState cycle as Interstitial, guarded by the
 * AppLovin class lock. load moves the ad to Loading, onAdLoaded to Ready, and show to InProgress;
 * a display or display failure marks it Used, and a load failure returns it to Created. It also
 * drives AppLovin.sRewardedAdPlaying: the flag is set when show starts and cleared when the ad is
 * hidden or fails to display, which pauses setupRewardedAd in between. Every listener event,
 * including video start, completion and reward, is passed to AppLovin's native callbacks.
 */
package com.midara.applovin;

import com.Nornetia.Android.ClawActivityCommon;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;

public class RewardedAd implements MaxRewardedAdListener {
    private static final AdType AD_TYPE = AdType.RewardedAd;

    private String m_adUnitId;
    /**
     * SDK ad object for this unit, with this wrapper as its listener.
     */
    private MaxRewardedAd m_rewardedAd;

    private String m_placement = null;
    private String m_customData = null;
    private AdState m_adState = AdState.Created;
	
	public RewardedAd(String adUnitId) {
        m_adUnitId = adUnitId;
        // The SDK object comes from MaxRewardedAd.getInstance for the unit, and setListener routes
        // its events here.
        m_rewardedAd = MaxRewardedAd.getInstance(m_adUnitId, ClawActivityCommon.mActivity);
        m_rewardedAd.setListener(this);
	}
	
	public void setPlacement(String placement) {
		m_placement = placement;
	}
	
	public void setCustomData(String customData) {
		m_customData = customData;
	}
	
    public void load()
    {
    	// Unlocked fast path, rechecked under the lock so only one caller moves the ad to Loading
    	// and starts loadAd.
    	if (m_adState == AdState.Loading) {
			return;
		}
		
    	synchronized(AppLovin.class) {
			if (m_adState == AdState.Loading) {
				return;
			}
			m_adState = AdState.Loading;
    	}
    	
    	// The state is already Loading before loadAd runs, so repeated load calls return
    	// immediately.
    	new Thread(new Runnable() {
            @Override
            public void run() {
                m_rewardedAd.loadAd();
            }
        }).start();
    }
    
    public boolean show()
    {
    	// Same double check as load: only the caller that moves Ready to InProgress shows the ad.
    	if (m_adState == AdState.Ready) {
    		synchronized(AppLovin.class) {
    			if (m_adState != AdState.Ready) {
    				return false;
    			}
    			m_adState = AdState.InProgress;
    			// The flag is set in the same locked step as the state change, so setupRewardedAd
    			// sees the ad as playing as soon as show returns true.
    			AppLovin.sRewardedAdPlaying = true;
    		}
    		
        	new Thread(new Runnable() {
                @Override
                public void run() {
                    // Placement and custom data are read when this thread runs.
                    m_rewardedAd.showAd(m_placement, m_customData);
                }
            }).start();
        	return true;
    	}
    	
    	return false;
    }
    
    public boolean isLoading()
    {
    	synchronized(AppLovin.class) {
			return (m_adState == AdState.Loading);
    	}
    }
    
    public boolean isReady()
    {
    	synchronized(AppLovin.class) {
    		return (m_adState == AdState.Ready);
    	}
    }

	@Override
	public void onAdLoaded(final MaxAd ad) {
		AppLovin.log("RewardedAd.onAdLoaded: " + m_adUnitId + ", adNetworkName: " + ad.getNetworkName());
		synchronized(AppLovin.class) {
			m_adState = AdState.Ready;
    	}
		AppLovin.onAdLoaded(AD_TYPE.getValue(), m_adUnitId, ad.getNetworkName());
	}

	@Override
	public void onAdLoadFailed(final String unusedAdUnitId, final MaxError error) {
		// The SDK may give no failure info, so a placeholder fills the log line.
		String failureInfo = error.getAdLoadFailureInfo();
		if (failureInfo == null) {
			failureInfo = " --- ";
		}
		AppLovin.log("RewardedAd.onAdLoadFailed: " + m_adUnitId + ", errorCode: " + error.getCode() + ", errorMessage: " + error.getMessage() + ", ad failure info: " + failureInfo);
		synchronized(AppLovin.class) {
			// Back to Created, so isLoading is false and a later load or tryRewardedAd can retry.
			m_adState = AdState.Created;
    	}
		AppLovin.onAdFailedToLoad(AD_TYPE.getValue(), m_adUnitId, error.getCode());
	}

	@Override
	public void onAdDisplayed(final MaxAd ad) {
		AppLovin.log("RewardedAd.onAdDisplayed: " + m_adUnitId + ", adNetworkName: " + ad.getNetworkName());
		synchronized(AppLovin.class) {
			// Used marks the ad as spent. sRewardedAdPlaying stays set until onAdHidden clears it.
			m_adState = AdState.Used;
    	}
		AppLovin.onAdDisplayed(AD_TYPE.getValue(), m_adUnitId, ad.getNetworkName());
	}

	@Override
	public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
		String failureInfo = error.getAdLoadFailureInfo();
		if (failureInfo == null) {
			failureInfo = " --- ";
		}
		AppLovin.log("RewardedAd.onAdDisplayFailed: " + m_adUnitId + ", adNetworkName: " + ad.getNetworkName() + ", errorCode: " + error.getCode() + ", errorMessage: " + error.getMessage() + ", ad failure info: " + failureInfo);
		synchronized(AppLovin.class) {
			m_adState = AdState.Used;
			// The playing flag is cleared here as well as in onAdHidden, so a failed display does
			// not leave rewarded loads blocked.
			AppLovin.sRewardedAdPlaying = false;
    	}
		AppLovin.onAdDisplayFailed(AD_TYPE.getValue(), m_adUnitId, ad.getNetworkName(), error.getCode());
	}

	@Override
	public void onAdHidden(final MaxAd ad) {
		AppLovin.log("RewardedAd.onAdClosed: " + m_adUnitId + ", adNetworkName: " + ad.getNetworkName());
		// Clearing the flag lets setupRewardedAd load again. The state stays Used until that load.
		synchronized(AppLovin.class) {
			AppLovin.sRewardedAdPlaying = false;
		}
		// Reported to native code as closed, with the rewarded type code.
		AppLovin.onAdClosed(AD_TYPE.getValue(), m_adUnitId, ad.getNetworkName());
	}

	@Override
	public void onAdClicked(final MaxAd ad) {
		AppLovin.log("RewardedAd.onAdClicked: " + m_adUnitId + ", adNetworkName: " + ad.getNetworkName());
		AppLovin.onAdClicked(AD_TYPE.getValue(), m_adUnitId, ad.getNetworkName());
	}

	@Override
	public void onRewardedVideoStarted(final MaxAd ad) {
		AppLovin.log("RewardedAd.onRewardedVideoStarted: " + m_adUnitId + ", adNetworkName: " + ad.getNetworkName());
		// Video start and completion go to callbacks that take no ad type.
		AppLovin.onAdVideoStarted(m_adUnitId, ad.getNetworkName());
	}

	@Override
	public void onRewardedVideoCompleted(final MaxAd ad) {
		AppLovin.log("RewardedAd.onRewardedVideoCompleted: " + m_adUnitId + ", adNetworkName: " + ad.getNetworkName());
		AppLovin.onAdVideoCompleted(m_adUnitId, ad.getNetworkName());
	}

	@Override
	public void onUserRewarded(final MaxAd ad, final MaxReward reward) {
		AppLovin.log("RewardedAd.onUserRewarded: " + m_adUnitId + ", adNetworkName: " + ad.getNetworkName() + ", rewardName: " + reward.getLabel() + ", rewardValue: " + reward.getAmount());
		// The reward label and integer amount from MaxReward go straight to native code.
		AppLovin.onAdVideoUserRewarded(m_adUnitId, ad.getNetworkName(), reward.getLabel(), reward.getAmount());
	}
}
