/*
 * Bridges the game's native layer to the Braze SDK. init configures Braze only when GDPR consent
 * is stored. Otherwise it disables the SDK and sets sInitDelayed, which makes most user, attribute
 * and event calls return early. setTracking(true) later re-runs init with the saved key and
 * endpoint, replays the stored login and starts push registration. One instance, registered as an
 * activity-cycle listener, tracks foreground state, registers and unregisters the in-app message
 * manager on resume and pause, and reads the notification group id from the launch intent.
 * Attribute updates are deduplicated against values cached in the default SharedPreferences.
 */
package com.midara.braze;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.Nornetia.Android.ClawActivityCommon;
import com.Nornetia.Android.ClawActivityCycleListener;
import com.braze.Braze;
import com.braze.BrazeActivityLifecycleCallbackListener;
import com.braze.configuration.BrazeConfig;
import com.braze.enums.NotificationSubscriptionType;
import com.braze.models.outgoing.BrazeProperties;
import com.braze.support.ValidationUtils;
import com.braze.ui.inappmessage.BrazeInAppMessageManager;
import com.midara.gdpr.GdprConsent;

import java.math.BigDecimal;
import java.util.Map;

public class BrazeBridge implements ClawActivityCycleListener{

	// log tag
	public static final String TAG = "BrazeBridge";
	public static final boolean DEBUG = false;

	/**
	 * Preference key read by init; setSessionTimeout writes it so the value is applied at the next
	 * configure.
	 */
	public static final String SESSION_TIMEOUT_KEY = "BA_TIMEOUT";
	/**
	 * Prefix for the cached attribute values used by the updateAttribute overloads, which keeps
	 * them apart from other preference keys.
	 */
	public static final String SHARED_PREFERENCES_PREFIX = "BA_";
	/**
	 * A stored value at or below this means no timeout was set, and Braze's default is kept.
	 */
	public static final int SESSION_TIMEOUT_NOT_SET = 0;

	// notifications channel names
	private static final String CHANNEL_NAME = "Default Notifications";
	private static final String CHANNEL_DESC = "Default activities and events notifications";

	// intent extras
	private static final String INTENT_USED_KEY = "brazeIntentUsed";
	private static final String NOTIFICATION_GROUP_ID_KEY = "hgNotificationGroupId";

	/**
	 * Serializes in-app message manager calls made from the UI-thread runnable, the lifecycle
	 * callbacks and requestDisplayNextInAppMsg.
	 */
	private static Object sBrazeLock = new Object();
	private static BrazeBridge sInstance = null;
	/**
	 * True while the SDK is disabled for lack of consent; most public calls below return early
	 * while it is set.
	 */
	private static boolean sInitDelayed = false;
	/**
	 * Last login id. It is kept even while delayed so that setTracking(true) can replay login.
	 */
	private static String sUserId = null;
	/**
	 * The key and endpoint saved by init are what setTracking(true) passes back into init.
	 */
	private static String sDelayedApiKey = null;
	private static String sDelayedApiEndpoint = null;
	/**
	 * Both push registrations start false and nothing shown changes them, so the config passes
	 * false for both FCM and ADM.
	 */
	private static boolean sFcmMessagingRegistrationEnabled = false;
	private static boolean sAdmMessagingRegistrationEnabled = false;
	/**
	 * Implemented in native code; the extras map of an in-app message is passed straight to these
	 * callbacks.
	 */
	public static native int processInAppMessage(Map<String, String> inAppMsgProps);
	public static native void notifyClosed(Map<String, String> inAppMsgProps);
	public static native void notifyOpened(Map<String, String> inAppMsgProps);
	public static native void notifyInAppHtmlAction(String buttonId, String gameActionName, Map<String, String> inAppMsgProps);
	public static native void notifyOtherUrlAction(String url, Map<String, String> inAppMsgProps);
	public static native boolean isIamOpen();
	/**
	 * Group id from the notification that launched or resumed the activity. It is null when there
	 * is none, and getNotificationGroupId reports that as an empty string.
	 */
	private static String sNotificationGroupId;

    public static native void notifyNotificationOnResumeLaunched();
	/**
	 * Set once onActivityCreate finds a group id; the shown code never resets it.
	 */
	private static boolean sIsLaunchFromNotification = false;

	/**
	 * Passed to the lifecycle listener as false, because this bridge registers the in-app manager
	 * itself in onActivityResume.
	 */
	private static boolean sInAppMessagingRegistrationEnabled = false;
	private static boolean sHandlePushDeepLinksAutomatically = true;
	private static boolean sSessionHandlingEnabled = true;

	/**
	 * Every lifecycle callback below updates this flag.
	 */
	public static boolean sIsActivityInForegorund = false;


	/**
	 * With consent, this installs the custom notification factory and in-app listeners, configures
	 * Braze, registers session lifecycle callbacks and adds this bridge as a cycle listener.
	 */
	public static void init(final Application app, final String apiKey, final String customEndpoint) {

		Context appContext = app.getApplicationContext();

		// The key and endpoint are kept so setTracking(true) can run init later; without GDPR
		// consent the SDK is disabled.
		sDelayedApiKey = apiKey;
		sDelayedApiEndpoint = customEndpoint;
		if(GdprConsent.get(appContext)) {

            // config
            BrazeConfig.Builder configBuilder = new BrazeConfig.Builder();

            configBuilder.setApiKey(apiKey)
                    .setIsFirebaseCloudMessagingRegistrationEnabled(sFcmMessagingRegistrationEnabled)
					.setAdmMessagingRegistrationEnabled(sAdmMessagingRegistrationEnabled)
                    .setCustomEndpoint(customEndpoint)
                    .setDefaultNotificationChannelName(CHANNEL_NAME)
                    .setDefaultNotificationChannelDescription(CHANNEL_DESC)
                    .setHandlePushDeepLinksAutomatically(sHandlePushDeepLinksAutomatically)
                    .setPushDeepLinkBackStackActivityEnabled(false)
                    .setPushHtmlRenderingEnabled(true);

            // icon
            configBuilder.setSmallNotificationIcon("sb_ico");
            configBuilder.setLargeNotificationIcon("icon");
            
            //When Braze is not initialized yet, we keep the session timeout in the shared peferences
            int timeout = 0;
        	timeout = PreferenceManager.getDefaultSharedPreferences(appContext).getInt(SESSION_TIMEOUT_KEY, SESSION_TIMEOUT_NOT_SET);
            // Only a positive stored timeout overrides Braze's default; 0 or a negative value is
            // ignored.
            if (timeout > SESSION_TIMEOUT_NOT_SET) {
        		configBuilder.setSessionTimeout(timeout);
        	}

            // set custom notification factory
            Braze.setCustomBrazeNotificationFactory(new MidaraNotificationFactory());

            // set custom in-app messages listener
            BrazeInAppMessageManager.getInstance().setCustomInAppMessageManagerListener(new MidaraInAppMessageManagerListener());
            BrazeInAppMessageManager.getInstance().setCustomHtmlInAppMessageActionListener(new MidaraHtmlInAppMessageActionListener(appContext));
            // init
            Braze.configure(appContext, configBuilder.build());
            
			app.registerActivityLifecycleCallbacks(new BrazeActivityLifecycleCallbackListener(sSessionHandlingEnabled, sInAppMessagingRegistrationEnabled));
		    
            // subscribe to in-app message events
			BrazeInAppMessageManager.getInstance().ensureSubscribedToInAppMessageEvents(appContext);

            // glide image loader
            Braze.getInstance(appContext).setImageLoader(new GlideBrazeImageLoader());

            // add cycle listener
            if (sInstance == null) {
                sInstance = new BrazeBridge();
                ClawActivityCommon.AddCycleListener(sInstance);
            }
        }else{

            Braze.disableSdk(appContext);

            // Later calls become no-ops until setTracking(true) clears this flag.
            sInitDelayed = true;
        }
	}

	/**
	 * Does nothing while delayed or without an activity. It passes a null token, which makes
	 * handleTokenRefresh fetch the current FCM token itself.
	 */
	public static void initializePushNotifications() {

        if(!sInitDelayed){

            if(ClawActivityCommon.mActivity != null)
            {
                final Context ctx = ClawActivityCommon.mActivity.getApplicationContext();
                if(ctx != null) {

                    Runnable runnable = new Runnable() {
                        public void run() {

                            if (ctx == null)
                                return;

                            //use this function here to init the refresh token...
                            BrazeFcmListenerService.handleTokenRefresh(null, ctx);
                        }
                    };

                    ClawActivityCommon.mActivity.runOnUiThread(runnable);
                }

				//ADM
				BrazeAdmInstance.registerADM(ctx);
            }
        }
	}


	public static boolean isValidEmailAddress(String email) {
		return ValidationUtils.isValidEmailAddress(email);
	}

	/**
	 * A rejected address returns false without touching the user. This method has no sInitDelayed
	 * check.
	 */
	public static boolean setEmail(String email) {

		if(isValidEmailAddress(email) == false) {
			return false;
		}else {
			// set email
			com.braze.BrazeUser user = Braze.getInstance(
					ClawActivityCommon.mActivity.getApplicationContext())
					.getCurrentUser();
			return user.setEmail(email);
		}
	}

	public static boolean setEmailSubscriptionType(int type) {

		if(sInitDelayed)
			return false;

		Context appContext = ClawActivityCommon.mActivity.getApplicationContext();
		// set email subscription type
		com.braze.BrazeUser user = Braze.getInstance(appContext).getCurrentUser();
		// type is used as an index into NotificationSubscriptionType.values() in declaration
		// order. An out-of-range value throws ArrayIndexOutOfBoundsException.
		boolean ret = user.setEmailNotificationSubscriptionType(NotificationSubscriptionType.values()[type]);
		// Flushes at once, so the subscription change is sent without waiting for the regular
		// batch.
		Braze.getInstance(appContext).requestImmediateDataFlush();

		return ret;
	}

    public static void login(String userId){

        // The id is stored before the delay check so that setTracking(true) can replay it.
        sUserId = userId;

    	if(sInitDelayed)
			return;

		Context appContext = ClawActivityCommon.mActivity.getApplicationContext();
		// USER
		if (!userId.equals(Braze.getInstance(appContext).getCurrentUser().getUserId()))
			Braze.getInstance(appContext).changeUser(sUserId);

		// PUSH subscription
		Braze.getInstance(appContext)
				.getCurrentUser()
				.setPushNotificationSubscriptionType(
						NotificationSubscriptionType.OPTED_IN);
    }
	
	public static void setSessionTimeout(int timeout) {
	
		//Once Braze is initialized, any following session timeout won't be reflected 
		SharedPreferences shared_prefs = PreferenceManager.getDefaultSharedPreferences(ClawActivityCommon.mActivity.getApplicationContext());
		
		// init reads this value, so it applies at the next configure call, for example the one
		// setTracking(true) triggers.
		shared_prefs.edit().putInt(SESSION_TIMEOUT_KEY, timeout).commit();
	}

    /**
     * Enabling acts only while delayed. sInitDelayed must be cleared after init and before login
     * and push setup, because both return early while it is set.
     */
    public static void setTracking(boolean enabled){

        if(enabled){
			if (sInitDelayed) {
				Braze.enableSdk(ClawActivityCommon.mActivity
						.getApplicationContext());
				init(ClawActivityCommon.mActivity.getApplication(),
						sDelayedApiKey, sDelayedApiEndpoint);
				sInitDelayed = false;
				if (sUserId != null)
					login(sUserId);
				initializePushNotifications();
				// The in-app manager is registered here because no cycle listener existed when the
				// current activity resumed.
				BrazeInAppMessageManager.getInstance().registerInAppMessageManager(ClawActivityCommon.mActivity);
			}
        } else if (!sInitDelayed) {
			// Consent withdrawn: the SDK stops until tracking is enabled again.
			Braze.disableSdk(ClawActivityCommon.mActivity.getApplicationContext());
			sInitDelayed = true;
        }
    }

	/**
	 * Each overload sends only a changed value and then caches it with commit; setting level to 5
	 * twice sends it once.
	 */
	public static void updateAttribute(String key, String value) {
		if(sInitDelayed)
			return;

		 Context appContext = ClawActivityCommon.mActivity.getApplicationContext();
		 SharedPreferences shared_prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		 // Values are cached under the BA_ prefix so unchanged attributes are not sent again; an
		 // attribute with nothing cached is always sent.
		 if (shared_prefs.contains(SHARED_PREFERENCES_PREFIX+key) && shared_prefs.getString(SHARED_PREFERENCES_PREFIX+key,
					"").equals(value))
				return;

		Braze.getInstance(appContext).getCurrentUser()
		.setCustomUserAttribute(key, value);
		shared_prefs.edit().putString(SHARED_PREFERENCES_PREFIX+key, value).commit();
	}

	public static void updateAttribute(String key, double value) {
		if(sInitDelayed)
			return;

	    Context appContext = ClawActivityCommon.mActivity.getApplicationContext();
		SharedPreferences shared_prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		// Doubles are cached as raw long bits. With no entry, the -1 default decodes to a NaN,
		// which equals no value, so the first update is always sent.
		if (Double.longBitsToDouble(shared_prefs.getLong(SHARED_PREFERENCES_PREFIX+key,
				-1)) == value)
			return;

		Braze.getInstance(appContext).getCurrentUser()
		.setCustomUserAttribute(key, value);
		shared_prefs.edit().putLong(SHARED_PREFERENCES_PREFIX+key, Double.doubleToLongBits(value)).commit();
	}
	
	public static void updateAttribute(String key, long value) {
		if(sInitDelayed)
			return;

	    Context appContext = ClawActivityCommon.mActivity.getApplicationContext();
		SharedPreferences shared_prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		// The contains check matters because -1 is a valid value: with no entry, getLong returns
		// -1, and an update to -1 would otherwise be skipped.
		if (shared_prefs.contains(SHARED_PREFERENCES_PREFIX+key) && shared_prefs.getLong(SHARED_PREFERENCES_PREFIX+key,
				-1) == value)
			return;

		Braze.getInstance(appContext).getCurrentUser()
		.setCustomUserAttribute(key, value);
		shared_prefs.edit().putLong(SHARED_PREFERENCES_PREFIX+key, value).commit();
	}

	public static void updateAttribute(String key, boolean value) {
		if(sInitDelayed)
			return;

		Context appContext = ClawActivityCommon.mActivity.getApplicationContext();
		SharedPreferences shared_prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		// Without the contains check, a first update to false would match the false default and
		// never be sent.
		if (shared_prefs.contains(SHARED_PREFERENCES_PREFIX+key) && shared_prefs.getBoolean(SHARED_PREFERENCES_PREFIX+key,
				false) == value)
			return;

		Braze.getInstance(appContext).getCurrentUser()
		.setCustomUserAttribute(key, value);
		shared_prefs.edit().putBoolean(SHARED_PREFERENCES_PREFIX+key, value).commit();
	}
	
	public static void updateAttributeTimestamp(String key, long value) {
		if(sInitDelayed)
			return;
		
		Context appContext = ClawActivityCommon.mActivity.getApplicationContext();
		SharedPreferences shared_prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		if (shared_prefs.contains(SHARED_PREFERENCES_PREFIX+key) && shared_prefs.getLong(SHARED_PREFERENCES_PREFIX+key,
				-1) == value)
			return;
		
		// The caller passes seconds since the epoch; deduplication works as in the long overload.
		Braze.getInstance(appContext).getCurrentUser()
		.setCustomUserAttributeToSecondsFromEpoch(key, value);
		shared_prefs.edit().putLong(SHARED_PREFERENCES_PREFIX+key, value).commit();		
	}

	public static void logCustomEvent(String key) {
		if(sInitDelayed)
			return;
		
	    Braze.getInstance(ClawActivityCommon.mActivity.getApplicationContext()).logCustomEvent(key);
	}

	/**
	 * Unlike most calls here, this one has no sInitDelayed check.
	 */
	public static void logPurchase(String productId, String currency, double amount, String type) {

        Context appContext = ClawActivityCommon.mActivity.getApplicationContext();

        BrazeProperties props = new BrazeProperties();
        props.addProperty("type", type);

		// BigDecimal.valueOf goes through Double.toString, so 0.99 becomes exactly 0.99 rather
		// than its binary expansion.
		Braze.getInstance(appContext).logPurchase(productId, currency, BigDecimal.valueOf(amount), props);
		Braze.getInstance(appContext).requestImmediateDataFlush();
		
	}

	public static void forceCloseInAppMsg(){

		final Activity activity = ClawActivityCommon.mActivity;
		// The hide is posted to the UI thread and taken under sBrazeLock there.
		if(activity != null)
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (sBrazeLock) {
                        BrazeInAppMessageManager.getInstance().hideCurrentlyDisplayingInAppMessage(false);
                    }
                }
            });
	}
	
	public static void requestDisplayNextInAppMsg() {
		// Runs on the caller's thread and is serialized through sBrazeLock with the register and
		// unregister calls.
		synchronized (sBrazeLock) {
			BrazeInAppMessageManager.getInstance().requestDisplayInAppMessage();
        }
    }

    public static String getNotificationGroupId() {

        // Returns an empty string instead of null, so callers never receive null.
        return sNotificationGroupId == null ? "" : sNotificationGroupId;
    }

    public static void resetLastNotificationGroupId(){
        sNotificationGroupId = null;
    }

    public static boolean isLaunchFromNotification(){
        return sIsLaunchFromNotification;
    }

	/**
	 * The used flag is written into the activity's current intent. onActivityResume calls this on
	 * every resume, but each intent reports to native code only once.
	 */
	private static void handleIntent(Intent intent){

        try {
            if (intent.getBooleanExtra(INTENT_USED_KEY, false) == false) {
                intent.putExtra(INTENT_USED_KEY, true);
                sNotificationGroupId = intent.getStringExtra(NOTIFICATION_GROUP_ID_KEY);
                BrazeBridge.notifyNotificationOnResumeLaunched();
            }
        }catch(Exception e){
            Log.e(TAG, "handleIntent: couldn't get notification group id " + e.getMessage());
        }
    }


    @Override
    public void onActivityResume() {

		synchronized (sBrazeLock) {
			// onResume - register in app message mgr
			// onPause - unregister in app message mgr
			BrazeInAppMessageManager.getInstance().registerInAppMessageManager(ClawActivityCommon.mActivity);
		}
		
		sIsActivityInForegorund = true;

		// check notification launch
        Intent intent = ClawActivityCommon.mActivity.getIntent();
        if(intent != null){
            handleIntent(intent);
        }
    }

    @Override
    public void onActivityPause() {
		// Any open in-app message is closed before the manager is unregistered.
		if (isIamOpen())
			forceCloseInAppMsg();

		synchronized (sBrazeLock) {
			// onResume - register in app message mgr
			// onPause - unregister in app message mgr
			BrazeInAppMessageManager.getInstance().unregisterInAppMessageManager(
					ClawActivityCommon.mActivity);
		}

		sIsActivityInForegorund = false;

    }

    /**
     * Reads the group id without marking the intent used, so handleIntent on the next resume still
     * reports it.
     */
    @Override
    public void onActivityCreate() {
        sIsActivityInForegorund = true;
        Intent intent = ClawActivityCommon.mActivity.getIntent();
        if( intent != null){
            try {
                sNotificationGroupId = intent.getStringExtra(NOTIFICATION_GROUP_ID_KEY);
            }catch(Exception e){
                Log.e(TAG, "onActivityCreate: couldn't get notification group id " + e.getMessage());
            }

            // Any non-null group id, even an empty one, counts as a launch from a notification.
            if (sNotificationGroupId != null)
                sIsLaunchFromNotification = true;
        }
    }

    @Override
    public void onActivityStart() {
        sIsActivityInForegorund = true;

    }

    @Override
    public void onActivityStop() {

        sIsActivityInForegorund = false;
    }

    @Override
    public void onActivityRestart() {
        sIsActivityInForegorund = true;
    }

    @Override
    public void onActivityDestroy() {
        sIsActivityInForegorund = false;
    }

}
