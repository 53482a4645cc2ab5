/*
 * Java side of the push bridge between the activity and native code. The singleton registers as a
 * lifecycle listener, and its callbacks keep sIsActivityInForegorund current; the listener service
 * reads that flag to choose between a silent hand-off and a system notification. On create and
 * resume the activity intent is checked for notification or campaign extras. Those extras are
 * marked used, their group id, campaign fields and converted payload are kept in static fields,
 * and native callbacks are fired. initialize must run before enablePushNotifications or the
 * lifecycle callbacks register the receiver, because it creates that receiver. Getters return ""
 * instead of null for native callers.
 */
package com.midara.pushNotification;

import static com.midara.pushNotification.Consts.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.Nornetia.Android.ClawActivityCommon;
import com.midara.IntentUtils;
import com.midara.gps.GpsBridge;
import com.midara.push.NotificationUtils;
import com.midara.push.StorageUtils;
import com.midara.push.Utils;

public class NotificationBridge extends NotificationBridgeBase
{
	private static final String TAG = "NotificationBridge";
	/**
	 * Written by the lifecycle callbacks below and read by MidaraFcmListenerService when a data
	 * message arrives.
	 */
	public static boolean sIsActivityInForegorund = false;
	private static final Object sLastNotificationDataLock = new Object();
	/**
	 * Converted payload of the latest notification. It is written by the silent, create and intent
	 * paths and cleared only by resetLastNotificationData.
	 */
	private static String sLastNotificationData = null;
	private static final Object sIntentDataLock = new Object();
	/**
	 * Only ever set to true, when onActivityCreate finds notification or campaign extras.
	 */
	private  static boolean sLaunchFromNotification = false;

	public static String lastNotificationCampaignId = null;
	public static String lastNotificationCampaignName = null;

	/**
	 * Guards against registering the same receiver twice, since both enablePushNotifications and
	 * onActivityResume register it.
	 */
	private static boolean isReceiverRegistered;
	private static BroadcastReceiver mRegistrationBroadcastReceiver;
	private static String sNotificationGroupId = null;


	/**
	 * Lazily creates the singleton and adds it as a cycle listener. After release clears
	 * s_instance, the next call registers a new listener.
	 */
	public static NotificationBridge getInstance()
	{
		if(s_instance == null)
		{
			s_instance = new NotificationBridge();
			Utils.log(TAG, "create instance");
			ClawActivityCommon.AddCycleListener(s_instance);
		}

		return s_instance;
	}

	public static boolean initialize()
	{
		Utils.log(TAG, "initialize()");
		getInstance();
		// The receiver only logs the stored sent-token flag when REGISTRATION_COMPLETE arrives. It
		// must exist before registerReceiver passes it to LocalBroadcastManager.
		mRegistrationBroadcastReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
				boolean sentToken = sharedPreferences.getBoolean(SENT_TOKEN_TO_SERVER, false);
				Utils.log(TAG, "onReceive(): sentToken " + sentToken);
			}
		};

		return true;
	}

	public static void setSoundFile(String filename)
	{
		// These setters dereference ClawActivityCommon.mActivity, so they need a live activity.
		// The values are read back by the listener service when it builds notifications.
		StorageUtils.storeSoundPath(filename, ClawActivityCommon.mActivity.getApplicationContext());
	}

	public static void setVibration(boolean onOff)
	{
		StorageUtils.storeVibrationSettings(onOff, ClawActivityCommon.mActivity.getApplicationContext());
	}

	public static void setLocalLayoutPrefix(String prefix)
	{
		StorageUtils.storeLocalLayoutPrefix(prefix, ClawActivityCommon.mActivity.getApplicationContext());
	}

	public static void setDownloadedLayoutPrefix(String prefix)
	{
		StorageUtils.storeDownloadedLayoutPrefix(prefix, ClawActivityCommon.mActivity.getApplicationContext());
	}

	public static void release()
	{
		Utils.log(TAG, "release()");
		if(s_instance != null)
		{
			// Receiver and listener are removed only while an instance exists, so a second release
			// does nothing.
			unregisterReceiver();
			ClawActivityCommon.RemoveCycleListener(s_instance);
			s_instance = null;
		}
	}

	public static void enablePushNotifications(final boolean allowUI)
	{
		Utils.log(TAG, "enablePushNotifications() " + allowUI);
		// Token retrieval is sent to the UI thread. A token is requested only when GpsBridge
		// reports Play Services available, and the null argument makes handleTokenRefresh fetch it
		// from Firebase.
		registerReceiver();
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				//Google Services handling
				boolean serviceAvailable = GpsBridge.checkPlayServices(allowUI);
				if (serviceAvailable)
				{
					MidaraFcmListenerService.handleTokenRefresh(null);
				}
			}
		};
		ClawActivityCommon.mActivity.runOnUiThread(runnable);
	}

	public static void disablePushNotifications()
	{
		Utils.log(TAG, "disablePushNotifications()");
		unregisterReceiver();
	}

	private static void registerReceiver()
	{
		Utils.log(TAG, "registerReceiver");
		if (!isReceiverRegistered)
		{
			LocalBroadcastManager.getInstance(ClawActivityCommon.mActivity).registerReceiver(mRegistrationBroadcastReceiver,
					new IntentFilter(REGISTRATION_COMPLETE));
			isReceiverRegistered = true;
		}
	}

	private static void unregisterReceiver()
	{
		Utils.log(TAG, "unregisterReceiver");
		// Unlike registerReceiver this does not check isReceiverRegistered, and it always clears
		// the flag.
		LocalBroadcastManager.getInstance(ClawActivityCommon.mActivity).unregisterReceiver(mRegistrationBroadcastReceiver);
		isReceiverRegistered = false;
	}


	@Override
	public void onActivityResume()
	{
		Utils.log(TAG, "onActivityResume()");
		sIsActivityInForegorund = true;
		registerReceiver();
		// The intent check runs under the same lock as onActivityCreate, so the two never handle
		// the same intent at once.
		synchronized(sIntentDataLock)
		{
			Intent intent = ClawActivityCommon.mActivity.getIntent();
			if(intent != null)
			{
				// The reward check runs only when handleIntent reports a fresh notification tap,
				// not for intents that are already used or carry only campaign extras.
				if(handleIntent(intent))
				{
					if(StorageUtils.checkForPushReward(ClawActivityCommon.mActivity))
					{
						sendNotificationRewardTokenReceivedCallback();
					}
				}
			}
		}
	}

	@Override
	public void onActivityPause()
	{
		Utils.log(TAG, "onActivityPause()");
		unregisterReceiver();
		sIsActivityInForegorund = false;
	}

	/**
	 * Handles the launch intent first. Marking it used here means the onActivityResume that
	 * follows sees the used flag: it cancels the notification instead of calling
	 * nativeNotificationLaunch a second time.
	 */
	@Override
	public void onActivityCreate()
	{
		super.onActivityCreate();
		sIsActivityInForegorund = true;
		Utils.log(TAG, "onActivityCreate()");
		Bundle jsonBundle = null;
		synchronized(sIntentDataLock)
		{
			Intent intent = ClawActivityCommon.mActivity.getIntent();
			if(intent != null)
			{
				String type = IntentUtils.getStringExtra(intent, NOTIFICATION_HG_KEY);
				if(type != null)
				{
					sLaunchFromNotification = true;
					sNotificationGroupId = IntentUtils.getStringExtra(intent, NOTIFICATION_GROUP_ID_KEY);
					intent.putExtra(INTENT_USED_KEY, true);
					Utils.log(TAG, "onActivityCreate() - launch from notification with GroupId: " + NotificationBridge.sNotificationGroupId);
					jsonBundle = intent.getBundleExtra(NOTIFICATION_JSON_DATA_KEY);
				}

				NotificationBridge.lastNotificationCampaignId = IntentUtils.getStringExtra(intent, NOTIFICATION_HG_CAMPAIGN_ID_KEY);
				if(NotificationBridge.lastNotificationCampaignId != null)
					Utils.log(TAG, "Campaign id: " + NotificationBridge.lastNotificationCampaignId);

				NotificationBridge.lastNotificationCampaignName = IntentUtils.getStringExtra(intent, NOTIFICATION_HG_CAMPAIGN_NAME_KEY);
				if(NotificationBridge.lastNotificationCampaignName != null)
					Utils.log(TAG, "Campaign name: " + NotificationBridge.lastNotificationCampaignName);

				// When campaign extras are present, the whole extras Bundle replaces the payload
				// taken from the notification JSON extra.
				if(NotificationBridge.lastNotificationCampaignId != null || NotificationBridge.lastNotificationCampaignName != null)
				{
					sLaunchFromNotification = true;
					jsonBundle = intent.getExtras();
					intent.putExtra(INTENT_USED_KEY, true);
				}

				if(jsonBundle != null)
				{
					synchronized(sLastNotificationDataLock)
					{
						sLastNotificationData = Utils.convertData(jsonBundle);
					}
				}
			}

			Utils.log(TAG, "onActivityCreate() - check( and save ) for tokens and track ID ");
			// The reward and tracking-id checks run on every create, whether or not the activity
			// was launched from a notification.
			if(StorageUtils.checkForPushReward(ClawActivityCommon.mActivity))
			{
				sendNotificationRewardTokenReceivedCallback();
			}
			StorageUtils.checkForTrackingIds(ClawActivityCommon.mActivity);
		}
	}

	@Override
	public void onActivityStart()
	{
		sIsActivityInForegorund = true;
	}

	@Override
	public void onActivityStop()
	{
		sIsActivityInForegorund = false;
	}

	@Override
	public void onActivityRestart()
	{
		sIsActivityInForegorund = true;
	}

	@Override
	public void onActivityDestroy()
	{
		sIsActivityInForegorund = false;
	}


	public static void sendNotificationRewardTokenReceivedCallback()
	{
		nativeNotificationRewardTokenReceived();
	}

	public static void sendRegistrationToServer(String registrationId)
	{
		nativeSetDeviceToken(registrationId);
	}

	/**
	 * Foreground counterpart of a notification tap. It stores the tracking id and reward token,
	 * keeps the converted payload, and tells native code that the launch was silent. A null
	 * tracking id reaches native code as "".
	 */
	public static void sendSilentNotification(String trackingId, String nativeExtra, Bundle data)
	{

		if(trackingId != null)
		{
			StorageUtils.storeTrackingIds(ClawActivityCommon.mActivity, trackingId, true);
		}

		if(nativeExtra != null)
		{
			StorageUtils.storeRewardToken(ClawActivityCommon.mActivity, nativeExtra);
			nativeNotificationRewardTokenReceived();
		}

		synchronized(sLastNotificationDataLock)
		{
			sLastNotificationData = Utils.convertData(data);

			if(trackingId == null)
			{
				trackingId = "";
			}
		}

		nativeNotificationLaunch(trackingId, true);
	}

	/**
	 * Returns true only for an unused notification-tap intent, after marking it used and calling
	 * native code with the stored tracking id. A used notification intent cancels that
	 * notification by its id. An unused intent without the "hg" key is still marked used, and only
	 * campaign extras trigger a native launch with an empty tracking id and all extras as payload.
	 */
	private static boolean handleIntent(Intent intent)
	{
		String type = IntentUtils.getStringExtra(intent, NOTIFICATION_HG_KEY);
		if(type != null)
		{
			Utils.log(TAG, "Coming from clicking a notification intent " + intent.getAction());
			if(!IntentUtils.getBooleanExtra(intent, INTENT_USED_KEY, false))
			{
				intent.putExtra(INTENT_USED_KEY, true);
				String trackingId = StorageUtils.checkForTrackingIds(ClawActivityCommon.mActivity);
				Utils.log(TAG, "Notification intent with trackingId " + trackingId);
				sNotificationGroupId = IntentUtils.getStringExtra(intent, NOTIFICATION_GROUP_ID_KEY);
				nativeNotificationLaunch(trackingId, false);
				synchronized(sLastNotificationDataLock)
				{
					sLastNotificationData = Utils.convertData(intent.getBundleExtra(NOTIFICATION_JSON_DATA_KEY));
				}
				return true;
			}
			else
			{
				Utils.log(TAG, "Previously coming from clicking a notification. Intent already Used");
				String notificationId = IntentUtils.getStringExtra(intent, Consts.NOTIFICATION_ID_KEY);
				NotificationUtils.cancel(notificationId);
			}
		}

		// Reached only by intents without the "hg" key, or by used notification intents, which
		// this check then skips.
		if(!IntentUtils.getBooleanExtra(intent, INTENT_USED_KEY, false))
		{
			intent.putExtra(INTENT_USED_KEY, true);

			NotificationBridge.lastNotificationCampaignId = IntentUtils.getStringExtra(intent, NOTIFICATION_HG_CAMPAIGN_ID_KEY);
			if(NotificationBridge.lastNotificationCampaignId != null)
				Utils.log(TAG, "Campaign id: " + NotificationBridge.lastNotificationCampaignId);

			NotificationBridge.lastNotificationCampaignName = IntentUtils.getStringExtra(intent, NOTIFICATION_HG_CAMPAIGN_NAME_KEY);
			if(NotificationBridge.lastNotificationCampaignName != null)
				Utils.log(TAG, "Campaign name: " + NotificationBridge.lastNotificationCampaignName);

			if(NotificationBridge.lastNotificationCampaignId != null || NotificationBridge.lastNotificationCampaignName != null)
			{
				String trackingId = "";
				nativeNotificationLaunch(trackingId, false);
				synchronized(sLastNotificationDataLock)
				{
					sLastNotificationData = Utils.convertData(intent.getExtras());
				}
			}
		}
		return false;
	}

	public static boolean isLaunchFromNotification()
	{
		return sLaunchFromNotification;
	}

	public static String getNotificationGroupId()
	{
		return sNotificationGroupId == null ? "" : sNotificationGroupId;
	}

	public static void setNotificationGroupId(String groupId)
	{
		sNotificationGroupId = groupId;
	}

	public static String getLastNotificationData()
	{
		String res;
		synchronized(sLastNotificationDataLock)
		{
			// Returns "" instead of null while no notification data has been recorded.
			res = sLastNotificationData != null ? sLastNotificationData : "";
		}
		return res;
	}

	public static void resetLastNotificationData()
	{
		synchronized(sLastNotificationDataLock)
		{
			sLastNotificationData = null;
		}
	}


	public static String getLastNotificationCampaignId()
	{
		return lastNotificationCampaignId != null ? lastNotificationCampaignId : "";
	}


	public static String getLastNotificationCampaignName()
	{
		return lastNotificationCampaignName != null ? lastNotificationCampaignName : "";
	}

	public static void resetCampaignData()
	{
		lastNotificationCampaignId = null;
		lastNotificationCampaignName = null;
	}

	private static NotificationBridge s_instance = null;

	/**
	 * Implemented in the app's native library. Calling them before that library is loaded throws
	 * UnsatisfiedLinkError.
	 */
	private static native void nativeNotificationLaunch(String trackingID, boolean isSilent);
	private static native void nativeNotificationRewardTokenReceived();
	private static native void nativeSetDeviceToken(String token);
}
