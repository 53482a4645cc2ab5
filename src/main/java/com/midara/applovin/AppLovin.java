/*
 * Static facade through which native code starts the AppLovin MAX SDK, sets privacy flags and test
 * devices, and loads and shows interstitial and rewarded ads keyed by ad unit ID. Ad objects are
 * created lazily in two maps under the class lock. Interstitial and RewardedAd take the same lock
 * to guard their state. The ad entry points return false or do nothing until the SDK's init
 * callback sets sIsInitialized. Load and show outcomes come back asynchronously through the native
 * methods declared at the end.
 */
package com.midara.applovin;

import android.util.Log;

import com.Nornetia.Android.ClawActivityCommon;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppLovin {
	private static final String TAG = "AppLovin";
	/**
	 * Set only from the SDK init callback. The ad entry points read it without locking.
	 */
	private static boolean sIsInitialized = false;
	private static boolean sIsDebugMode;

	/**
	 * True from the moment a rewarded ad starts showing until it is hidden or fails to display.
	 * While it is set, setupRewardedAd skips loading.
	 */
	public static boolean sRewardedAdPlaying = false;
	
	/**
	 * One ad object per unit ID, created on first use and never removed.
	 */
	private static HashMap<String, RewardedAd> sRewardedAds = new HashMap<String, RewardedAd>();
	private static HashMap<String, Interstitial> sInterstitials = new HashMap<String, Interstitial>();
    /**
     * Accumulated advertising IDs, resent to the SDK as a whole list on each addTestDevice.
     */
    private static List<String> sTestDevices = new ArrayList<String>();
    /**
     * Replaced by the value from the AdsIdentifier callback, which is null when the lookup fails.
     */
    private static String sDeviceGAID = ""; // default means "not determined yet"
    
    /**
     * Only honoured if set before the first getSdk call with a unit present builds sSettings.
     */
    private static String sSelectiveInitAdUnitId = null;
    private static AppLovinSdkSettings sSettings = null;

    /**
     * Messages are dropped unless debug mode was passed to initialize.
     */
    public static void log(String message) {
        if (sIsDebugMode) {
            Log.i(TAG, message);
        }
    }
    
    /**
     * Builds custom settings once, on the first call after a selective unit was set, and reuses
     * them afterwards. Without a selective unit it uses the default SDK instance. Once sSettings
     * exists, setSelectiveInitAdUnitId has no effect.
     */
    private synchronized static AppLovinSdk getSdk() {
    	if (sSettings == null && sSelectiveInitAdUnitId != null) {
        	sSettings = new AppLovinSdkSettings(ClawActivityCommon.mActivity);
    		List<String> ids = new ArrayList<String>();
        	ids.add(sSelectiveInitAdUnitId);
    		sSettings.setInitializationAdUnitIds(ids);
        }
    	if (sSettings != null)
    		return AppLovinSdk.getInstance(sSettings, ClawActivityCommon.mActivity);
    	else
    		return AppLovinSdk.getInstance(ClawActivityCommon.mActivity);
    }
    
    /**
     * Returns at once. The GAID lookup and SDK initialization run on a new thread, and completion
     * is reported only through onInitComplete.
     */
    public static void initialize(boolean isDebugMode, final boolean isInVerboseMode) {
        AppLovin.sIsDebugMode = isDebugMode;
        
    	new Thread(new Runnable() {
            @Override
            public void run() {
            	// The lookup runs alongside init, so isTestDevice answers false until the ID
            	// arrives.
            	AdsIdentifier.retrieveGAID(new AdsIdentifier.AdsIdentifierCallback() {
					@Override
					public void setGAID(String advertId) {
						// set advertisement id
						sDeviceGAID = advertId;
					}
				});
            	
            	AppLovinSdk sdk = getSdk();
            	// Verbose logging and the mediation provider are applied before initializeSdk so
            	// they are in place for it.
            	sdk.getSettings().setVerboseLogging(isInVerboseMode);
                sdk.setMediationProvider( "max" );
                sdk.initializeSdk(new AppLovinSdk.SdkInitializationListener() {
					@Override
					public void onSdkInitialized(AppLovinSdkConfiguration configuration) {
						// The flag is set before the native callback, so ad calls made from inside
						// onInitComplete pass the initialization check.
						sIsInitialized = true;
						AppLovin.onInitComplete();
					}
				});
            }
        }).start();
    }
    
    /**
     * Ignored once getSdk has built custom settings, because the SDK instance is already tied to
     * them.
     */
    public synchronized static void setSelectiveInitAdUnitId(String unitId) {
    	if (sSettings == null) {
    		AppLovin.sSelectiveInitAdUnitId = unitId;
    	}
    }
    
    /**
     * Like every helper that calls getSdk, this can create the SDK instance, so any selective unit
     * must be set earlier.
     */
    public static void setUserIdentifier(String userId) {
    	AppLovinSdk sdk = getSdk();
    	sdk.setUserIdentifier(userId);
    }
    
    /**
     * Sets all three privacy flags in one call: consent as given, not age restricted, and
     * do-not-sell on. The setters below change one flag each.
     */
    public static void setConsent(boolean consent) {
    	AppLovinPrivacySettings.setHasUserConsent(consent, ClawActivityCommon.mActivity);
        AppLovinPrivacySettings.setIsAgeRestrictedUser(false, ClawActivityCommon.mActivity);
        AppLovinPrivacySettings.setDoNotSell(true, ClawActivityCommon.mActivity);
    }
    
    public static void setGDPRConsent(boolean consent) {
        AppLovinPrivacySettings.setHasUserConsent(consent, ClawActivityCommon.mActivity);
    }
    
    public static void setAgeRestriction(boolean iAgeRestricted) {
        AppLovinPrivacySettings.setIsAgeRestrictedUser(iAgeRestricted, ClawActivityCommon.mActivity);
    }
    
    public static void setDoNotSell(boolean iDoNotSell) {
        AppLovinPrivacySettings.setDoNotSell(iDoNotSell, ClawActivityCommon.mActivity);
    }

    /**
     * Creates the interstitial if needed, so data can be set before any load. The stored placement
     * and custom data are used by the next show.
     */
    public static boolean setInterstitialData(String adUnitId, String placement, String customData) {
    	if (!sIsInitialized) {
    		log("AppLovin not initialized!");
			return false;
		}
		Interstitial interstitial = getInterstitial(adUnitId, true);
		if (interstitial == null) {
			log("Interstitial not created: " + adUnitId);
			return false;
		}
		log("Interstitial " + adUnitId + " data - placement: " + placement + ", customData: " + customData);
		interstitial.setPlacement(placement);
		interstitial.setCustomData(customData);
    	
    	return true;
    }
    
    /**
     * Same as setInterstitialData, for the rewarded ad of this unit.
     */
    public static boolean setRewardedAdData(String adUnitId, String placement, String customData) {
    	if (!sIsInitialized) {
    		log("AppLovin not initialized!");
			return false;
		}
		RewardedAd ad = getRewardedAd(adUnitId, true);
    	if (ad == null) {
			log("RewardedAd not created: " + adUnitId);
    		return false;
    	}
    	log("RewardedAd " + adUnitId + " data - placement: " + placement + ", customData: " + customData);
    	ad.setPlacement(placement);
    	ad.setCustomData(customData);
    	return true;
    }
    
    /**
     * Creates the ad on first use and loads it on a new thread. A load already in flight is left
     * alone, and Interstitial.load checks again under the lock.
     */
    public static void setupInterstitial(final String adUnitId) {
    	if (!sIsInitialized) {
    		log("AppLovin not initialized!");
			return;
		}
    	new Thread(new Runnable() {
            @Override
            public void run() {
				Interstitial interstitial = getInterstitial(adUnitId, true);
            	if (!interstitial.isLoading()) {
					log("InterstitialAd load requested: " + adUnitId);
					interstitial.load();
				} else {
					log("InterstitialAd is already loading: " + adUnitId);
				}
            }
        }).start();
		
    }
    
    public static void setupRewardedAd(final String adUnitId) {
    	if (!sIsInitialized) {
    		log("AppLovin not initialized!");
			return;
		}
    	new Thread(new Runnable() {
            @Override
            public void run() {
            	// Any rewarded ad on screen blocks loading of every rewarded unit, not just the
            	// one playing.
            	if (sRewardedAdPlaying) {
            		log("Already playing the ad!");
            		return;
            	}

        		RewardedAd ad = getRewardedAd(adUnitId, true);
            	if (!ad.isLoading()) {
					log("RewardedAd load requested: " + adUnitId);
					ad.load();
				} else {
					log("RewardedAd is already loading: " + adUnitId);
				}
            }
        }).start();
    }
    
    /**
     * Does not create the ad, so an unknown unit reports false.
     */
    public static boolean isInterstitialLoaded(String adUnitId) {
    	if (!sIsInitialized) {
    		log("AppLovin not initialized!");
			return false;
		}
		Interstitial interstitial = getInterstitial(adUnitId, false);
    	if (interstitial != null && interstitial.isReady()) {
			return true;
		}
    	return false; 
    }
    
    public static boolean isRewardedAdLoaded(String adUnitId) {
    	if (!sIsInitialized) {
    		log("AppLovin not initialized!");
			return false;
		}
		RewardedAd rewardedAd = getRewardedAd(adUnitId, false);
    	if (rewardedAd != null && rewardedAd.isReady()) {
			return true;
		}
    	return false; 
    }
    
    /**
     * Shows the ad and returns true if it is ready; otherwise it starts a load and returns false.
     * The unit must already exist through setupInterstitial or setInterstitialData. For example,
     * after one show the state is Used, so the next call reloads instead of showing.
     */
    public static boolean tryInterstitial(String adUnitId) {
		if (!sIsInitialized) {
			log("AppLovin not initialized!");
			return false;
		}
        Interstitial interstitial = getInterstitial(adUnitId, false);
        if (interstitial == null) {
			log("Interstitial not created: " + adUnitId);
			return false;
		}

        if (interstitial.isReady()) {
			log("Interstitial is ready: " + adUnitId);
        	interstitial.show();
        	return true;
        }

		log("Interstitial is not ready: " + adUnitId);
        interstitial.load();
        return false;
	}
	
	/**
	 * Same flow as tryInterstitial, for rewarded ads. A successful show also sets
	 * sRewardedAdPlaying.
	 */
	public static boolean tryRewardedAd(String adUnitId) {
    	if (!sIsInitialized) {
    		log("AppLovin not initialized!");
			return false;
		}
        RewardedAd rewardedAd = getRewardedAd(adUnitId, false);
        if (rewardedAd == null) {
			log("RewaredAd not created: " + adUnitId);
			return false;
    	}

    	if (rewardedAd.isReady()) {
			log("RewaredAd is ready: " + adUnitId);
    		rewardedAd.show();
    		return true;
    	}

		log("RewaredAd is not ready: " + adUnitId);
    	rewardedAd.load();
        return false;
	}
    	
	/**
	 * Duplicates are not filtered. The full list is resent to the SDK each time.
	 */
	public static void addTestDevice(String id) {
		sTestDevices.add(id);
		AppLovinSdk sdk = getSdk();
		sdk.getSettings().setTestDeviceAdvertisingIds(sTestDevices);
	}
    
	public static void clearTestDevices() {
		sTestDevices.clear();
		AppLovinSdk sdk = getSdk();
		// Passes null rather than the emptied list to clear the SDK setting.
		sdk.getSettings().setTestDeviceAdvertisingIds(null);
	}
	
	/**
	 * False until a GAID has been stored; after that, true only if that ID was added with
	 * addTestDevice.
	 */
	public static boolean isTestDevice() {
		if (sDeviceGAID == "") {
			return false; // default - gaid wasn't determined yet
		}
		return sTestDevices.contains(sDeviceGAID);
	}
	
	public static void showMediationDebugger() {
		AppLovinSdk sdk = getSdk();
		sdk.showMediationDebugger();
	}
	
	public static void setCreativeDebuggerEnabled(boolean enabled) {
		AppLovinSdk sdk = getSdk();
		sdk.getSettings().setCreativeDebuggerEnabled(enabled);
	}

    /**
     * With create false, a missing unit yields null. With true, a new ad is built, registers
     * itself as the SDK listener, and is stored.
     */
    synchronized private static Interstitial getInterstitial(String adUnitId, boolean create) {
    	Interstitial interstitial = sInterstitials.get(adUnitId);
        if (create && interstitial == null) {
			log("Creating new Interstitial: " + adUnitId);

			interstitial = new Interstitial(adUnitId);
			sInterstitials.put(adUnitId, interstitial);
        }
        return interstitial;
    }

	synchronized private static RewardedAd getRewardedAd(String adUnitId, boolean create) {
		RewardedAd ad = sRewardedAds.get(adUnitId);
		if (create && ad == null) {
			log("Creating new RewardedAd: " + adUnitId);
			ad = new RewardedAd(adUnitId);
			sRewardedAds.put(adUnitId, ad);
		}
		return ad;
	}
	
	/**
	 * Native entry point, called from the SDK init callback after sIsInitialized is set.
	 */
	public native static void onInitComplete();
	
	// Native callbacks for Interstitial and RewardedAd listener events
	public native static void onAdLoaded(int adType, String adUnitId, String adNetworkName);
	/**
	 * adType carries AdType.getValue(). The video and reward callbacks take no type because only
	 * RewardedAd sends them.
	 */
	public native static void onAdFailedToLoad(int adType, String adUnitId, int errorCode);
	public native static void onAdDisplayFailed(int adType, String adUnitId, String adNetworkName, int errorCode);
	public native static void onAdDisplayed(int adType, String adUnitId, String adNetworkName);
	public native static void onAdVideoStarted(String adUnitId, String adNetworkName);
	public native static void onAdVideoCompleted(String adUnitId, String adNetworkName);
	public native static void onAdClicked(int adType, String adUnitId, String adNetworkName);
	public native static void onAdVideoUserRewarded(String adUnitId, String adNetworkName, String rewardName, int rewardValue);
	public native static void onAdClosed(int adType, String adUnitId, String adNetworkName);
}
