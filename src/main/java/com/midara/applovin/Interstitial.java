/*
 * Wraps one MAX interstitial ad unit and keeps its AdState under the AppLovin class lock. It
 * forwards each SDK listener event to AppLovin's native callbacks with the interstitial type code.
 * load moves any state except Loading to Loading and calls loadAd on a new thread. onAdLoaded
 * makes the ad Ready. show moves Ready to InProgress and calls showAd with the stored placement
 * and custom data. A display or display failure marks the ad Used, so it must be loaded again, and
 * a failed load returns it to Created.
 */
package com.midara.applovin;

import com.Nornetia.Android.ClawActivityCommon;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;

public class Interstitial implements MaxAdListener {
	private static final AdType AD_TYPE = AdType.Interstitial;
	
	private String m_adUnitId;
	/**
	 * The SDK ad object, with this wrapper as its listener.
	 */
	public MaxInterstitialAd m_interstitialAd;

	private String m_placement = null;
	private String m_customData = null;
	private AdState m_adState = AdState.Created;
	
	public Interstitial(String adUnitId) {
		m_adUnitId = adUnitId;
		m_interstitialAd = new MaxInterstitialAd(m_adUnitId, ClawActivityCommon.mActivity);
        m_interstitialAd.setListener(this);
	}
	
	public void setPlacement(String placement) {
		m_placement = placement;
	}
	
	public void setCustomData(String customData) {
		m_customData = customData;
	}
	
    public void load()
    {
    	// Unlocked fast path. The check is repeated under the lock, so two racing callers cannot
    	// both start a load.
    	if (m_adState == AdState.Loading) {
			return;
		}

    	synchronized(AppLovin.class) {
			if (m_adState == AdState.Loading) {
				return;
			}
			m_adState = AdState.Loading;
    	}

    	// The state is already Loading before loadAd runs, so further load calls return
    	// immediately.
    	new Thread(new Runnable() {
            @Override
            public void run() {
                m_interstitialAd.loadAd();
            }
        }).start();
    }
    
    public boolean show()
    {
    	// Same double check as load: only the caller that moves Ready to InProgress shows the ad,
    	// and a duplicate call returns false.
    	if (m_adState == AdState.Ready) {
    		synchronized(AppLovin.class) {
    			if (m_adState != AdState.Ready) {
    				return false;
    			}
    			m_adState = AdState.InProgress;
    		}
    		
        	new Thread(new Runnable() {
                @Override
                public void run() {
                    // Placement and custom data are read when this thread runs.
                    m_interstitialAd.showAd(m_placement, m_customData);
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
		AppLovin.log("Interstitial.onAdLoaded: " + m_adUnitId + ", adNetworkName: " + ad.getNetworkName());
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
		AppLovin.log("Interstitial.onAdLoadFailed: " + m_adUnitId + ", errorCode: " + error.getCode() + ", errorMessage: " + error.getMessage() + ", ad failure info: " + failureInfo);
		synchronized(AppLovin.class) {
			// Back to Created, so isLoading is false and a later load or tryInterstitial can
			// retry.
			m_adState = AdState.Created;
    	}
		AppLovin.onAdFailedToLoad(AD_TYPE.getValue(), m_adUnitId, error.getCode());
	}

	@Override
	public void onAdDisplayed(final MaxAd ad) {
		AppLovin.log("Interstitial.onAdDisplayed: " + m_adUnitId + ", adNetworkName: " + ad.getNetworkName());
		synchronized(AppLovin.class) {
			// Used makes isReady false, so tryInterstitial starts a fresh load next time.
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
		AppLovin.log("Interstitial.onAdDisplayFailed: " + m_adUnitId + ", adNetworkName: " + ad.getNetworkName() + ", errorCode: " + error.getCode() + ", errorMessage: " + error.getMessage() + ", ad failure info: " + failureInfo);
		synchronized(AppLovin.class) {
			m_adState = AdState.Used;
    	}
		AppLovin.onAdDisplayFailed(AD_TYPE.getValue(), m_adUnitId, ad.getNetworkName(), error.getCode());
	}

	/**
	 * Reported to native code as closed. The state stays Used.
	 */
	@Override
	public void onAdHidden(final MaxAd ad) {
		AppLovin.log("Interstitial.onAdClosed: " + m_adUnitId + ", adNetworkName: " + ad.getNetworkName());
		AppLovin.onAdClosed(AD_TYPE.getValue(), m_adUnitId, ad.getNetworkName());
	}

	@Override
	public void onAdClicked(final MaxAd ad) {
		AppLovin.log("Interstitial.onAdClicked: " + m_adUnitId + ", adNetworkName: " + ad.getNetworkName());
		AppLovin.onAdClicked(AD_TYPE.getValue(), m_adUnitId, ad.getNetworkName());
	}
}
