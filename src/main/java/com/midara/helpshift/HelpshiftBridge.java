package com.midara.helpshift;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.Nornetia.Android.ClawActivityCommon;
import com.Nornetia.Android.ClawActivityCycleListener;
import com.helpshift.Helpshift;
import com.midara.IntentUtils;
import com.midara.push.NotificationUtils;
import com.midara.push.StorageUtils;
import com.midara.push.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Helpshift bridge to the game
 */
public class HelpshiftBridge implements ClawActivityCycleListener {

	/**
	 * Helpshift sender id
	 */
	public static String sHelpshiftSenderID = "";

	/**
	 * A static context of the bridge
	 */
	public static Context mContext;

	/**
	 * Count of support messages not looked at yet
	 */
	public static int sSupportMsgCount = 0;

	/**
	 * The instance of the bridge
	 */
	private static HelpshiftBridge sInstance = null;

	/**
	 * Helpshift callback delegate
	 */
	private static HelpshiftDelegate mHelpshiftSupportDelegate;

	/**
	 * The UserId for helpshift
	 */
	private static String mUserId = null;

	/**
	 * True if the support "library" is initialized, False other wise
	 */
	public static boolean mIsInitialized = false;

	/**
	 * Map that holds initial values for custom issues fields.
	 */
	private static HashMap<String, Object> mCustomIssueFields;

	/**
	 * Will hold the custom user data send to helpshift
	 */
	private static HashMap<String, String> mUserData;

	/**
	 * Will hold all the help shift tags set to the current user
	 */
	private static List<String> mTags = null;

	/**
	 * Is the main activity is in foreground
	 */
	public static boolean sIsActivityInForegorund = false;

	/**
	 * Holds the json for the last notification
	 */
	private static String sLastNotificationData = null;

	/**
	 * True if the activity was launched from a support notification
	 */
	private static boolean sLaunchFromNotification = false;

	/**
	 * The application used to install Helpshift
	 */
	private static Application sAppToInit;

	/**
	 * Setter for the application help shift will return to
	 * @param app The application for creating help shift
	 */
	public static void setAppToInit(Application app) {
		sAppToInit = app;
	}

	public static void Log(String text) {
		if (Consts.DEBUG) {
			Log.i(Consts.TAG, text);
		}
	}

	public static void Log(Exception e) {
		if (Consts.DEBUG) {
			Log.e(Consts.TAG, e.getMessage(), e);
		}
	}

	/**
	 * Initialize function for help shift
	 *
	 * @param domain - The help shift domain
	 * @param appId  - The helpshift APP id
	 */
	public static void initialize(String domain, String appId) {
		// Runs once. If install throws, the flag stays false and a later call retries.
		if (mIsInitialized) {
			return;
		}

		if (sAppToInit != null) {
			mContext = sAppToInit.getApplicationContext();
		}
		else {
			// An application context is required before installing, so a missing setAppToInit is
			// treated as a programming error.
			throw new IllegalArgumentException(Consts.TAG + " Initialization error - sAppToInit object is null. Call setAppToInit before init");
		}

		int iconId = getResourceIcon(mContext, "icon");
		int smallIconId = getResourceIcon(mContext, "sb_ico");

		Map<String, Object> configMap = new HashMap<String, Object>();
		configMap.put("screenOrientation", ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		configMap.put("enableInAppNotification", true);
		configMap.put("enableLogging", false);

		// Drawable lookup returns 0 when a resource is missing. Zero IDs are left out so the
		// library keeps its defaults.
		if (smallIconId != 0) {
			configMap.put("notificationIcon", smallIconId);
		}

		if (iconId != 0) {
			configMap.put("notificationLargeIcon", iconId);
		}

		try {
			Helpshift.install(sAppToInit, appId, domain, configMap);
			mIsInitialized = true;
			Log("Helpshift initilized " + mIsInitialized);
			notifyInitialized();
		}
		catch (Exception ex) {
			mIsInitialized = false;
			Log(ex);
		}
		// The listener and tag reset happen only after a successful install. notifyInitialized has
		// already fired by this point.
		if (mIsInitialized) {
			mHelpshiftSupportDelegate = new HelpshiftDelegate();
			Helpshift.setHelpshiftEventsListener(mHelpshiftSupportDelegate);

			resetTags();
			sSupportMsgCount = 0;
		}
	}

	/***
	 * Get a private instance of the helpshift API
	 *
	 * @return The helpshift Bridge
	 */
	public static HelpshiftBridge getInstance() {
		// Creating the instance registers it for activity lifecycle callbacks. It assumes the
		// activity is in the foreground because it is usually created while the game runs.
		if (sInstance == null) {
			sIsActivityInForegorund = true;
			sInstance = new HelpshiftBridge();

			HelpshiftBridge.Log("Create instance");

			ClawActivityCommon.AddCycleListener(sInstance);
		}

		return sInstance;
	}

	/**
	 * Renew push notifications
	 */
	public static void initializePushNotifications() {
		getInstance();
		Runnable myRunnable = new Runnable() {

			@Override
			public void run() {
				String fcmToken = HelpshiftPushTokenManager.getFcmTokenFromPrefs(ClawActivityCommon.mActivity.getApplicationContext());
				HelpshiftPushTokenManager.handleTokenRefresh(fcmToken);
			}
		};
		// Token handling runs on the UI thread of the current activity, and that activity must
		// exist.
		ClawActivityCommon.mActivity.runOnUiThread(myRunnable);
	}

	/**
	 * Shows help shift conversation screen to the user
	 */
	public static void showConversation(String initialMessage) {
		// Opening the conversation counts as reading, so the unread count is cleared.
		sSupportMsgCount = 0;

		Map<String, Object> config = createSupportConfig();
		addMetadataToSupportConfig(config);
		addCustomFieldsToSupportConfig(config);

		if (initialMessage != null) {
			config.put("initialUserMessage", initialMessage);
		}

		Helpshift.showConversation(ClawActivityCommon.mActivity, config);
	}

	/**
	 * Create support configuration
	 *
	 * @return A map with a support configuration
	 */
	private static Map<String, Object> createSupportConfig() {
		return new HashMap<String, Object>();
	}

	/**
	 * Show help shift FAQ screen
	 */
	public static void showFaq(String faqSectionId) {
		Map<String, Object> config = createSupportConfig();
		addMetadataToSupportConfig(config);
		addCustomFieldsToSupportConfig(config);

		Helpshift.showSingleFAQ(ClawActivityCommon.mActivity, faqSectionId, config);
	}

	/**
	 * Show FAQs
	 */
	public static void showFaqs() {
		Map<String, Object> config = createSupportConfig();
		addMetadataToSupportConfig(config);
		addCustomFieldsToSupportConfig(config);

		Helpshift.showFAQs(ClawActivityCommon.mActivity, config);
	}

	/**
	 * Will add the tags and the custom user data to the configuration map
	 *
	 * @param config Configuration base map
	 */
	private static void addMetadataToSupportConfig(Map<String, Object> config) {
		if (mUserData == null) {
			resetUserData();
		}

		String[] tags = null;
		if (mTags != null && mTags.size() > 0) {
			// Tags are sent only when at least one exists. Otherwise a null value is put under
			// "tags".
			tags = mTags.toArray(new String[mTags.size()]);
		}

		config.put("customMetadata", mUserData);
		config.put("tags", tags);
	}

	/**
	 * Will add the custom issue fields to the configuration map
	 *
	 * @param config Configuration base mao
	 */
	private static void addCustomFieldsToSupportConfig(Map<String, Object> config) {
		// Makes sure the map exists, so an empty map is sent rather than null.
		setCustomIssueFields();

		config.put("customIssueFields", mCustomIssueFields);
	}

	/**
	 * Will guarantee the custom issue fields are valid for storing
	 */
	public static void setCustomIssueFields() {
		if (mCustomIssueFields == null) {
			resetCustomIssueFields();
		}
	}

	/**
	 * Will allocate a new array for storing custom issue fields
	 */
	public static void resetCustomIssueFields() {
		mCustomIssueFields = new HashMap<String, Object>();
	}

	/**
	 * Will store a custom issue field
	 *
	 * @param apiKey   The custom issue field key
	 * @param field    The custom issue field value
	 * @param dataType The custom issue field data type
	 */
	public static void setCustomIssueField(String apiKey, String field, String dataType) {
		setCustomIssueFields();

		Map<String, String> issueField = new HashMap<String, String>();
		issueField.put("type", dataType);
		issueField.put("value", field);
		// A repeated key replaces the earlier field. Each value is a type/value pair.
		mCustomIssueFields.put(apiKey, issueField);
	}

	public static void setCustomFieldSingleLine(String apiKey, String field) {
		setCustomIssueField(apiKey, field, "singleline");
	}

	public static void setCustomFieldMultiLineStr(String apiKey, String field) {
		setCustomIssueField(apiKey, field, "multiline");
	}

	public static void setCustomFieldNumber(String apiKey, String field) {
		setCustomIssueField(apiKey, field, "number");
	}

	public static void setCustomFieldDdOptions(String apiKey, String field) {
		setCustomIssueField(apiKey, field, "dropdown");
	}

	public static void setCustomFieldEpochTime(String apiKey, String field) {
		setCustomIssueField(apiKey, field, "date");
	}

	/**
	 * Sets a custom issue field of type "boolean"
	 *
	 * @param apiKey
	 * @param field
	 */
	public static void setCustomFieldBool(String apiKey, String field) {
		setCustomIssueField(apiKey, field, "boolean");
	}

	/**
	 * Calling login with the user id and user name
	 *
	 * @param userId
	 * @param userName
	 */
	public static void login(String userId, String userName) {
		// Switching to a different user logs the previous one out first. Calling again with the
		// same ID does nothing, so the user name is not updated.
		if (mUserId != null && !mUserId.equals(userId)) {
			logout();
			mUserId = null;
		}

		if (mUserId == null) {
			mUserId = userId;
			if (mUserData != null)
				mUserData.put("userId", userId);

			Map<String, String> userData = new HashMap<String, String>();
			userData.put("userId", userId);
			userData.put("userName", userName);
			Helpshift.login(userData);
		}

	}

	/**
	 * Will allocate a new array of help shift tags
	 */
	public static void resetTags() {
		mTags = new ArrayList<String>();
	}

	/**
	 * Add a single tag
	 *
	 * @param tag
	 */
	public static void addTag(String tag) {
		if (mTags == null) {
			resetTags();
		}

		mTags.add(tag);
	}

	/**
	 * Will set the user data store space to a new HashMap
	 */
	public static void resetUserData() {
		mUserData = new HashMap<String, String>();
		if (mUserId != null) {
			mUserData.put("userId", mUserId);
		}
	}

	public static void addUserData(String key, String value) {
		if (mUserData == null) {
			resetUserData();
		}
		mUserData.put(key, value);
	}

	public static void addUserDataDate(String key, String value) {
		if (mUserData == null) {
			resetUserData();
		}
		try {
			// Expects compact UTC such as "20240101T120000Z". A value that fails to parse is
			// logged and dropped, leaving any earlier entry under the key unchanged.
			SimpleDateFormat utcFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
			utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			// Stores Date.toString(), which is rendered in the default time zone rather than UTC.
			mUserData.put(key, utcFormat.parse(value).toString());
		}
		catch (Exception ex) {
			Log("Exception " + ex);
		}

	}

	public static void addUserData(String key, long value) {
		if (mUserData == null) {
			resetUserData();
		}
		mUserData.put(key, Long.toString(value));
	}

	//--------------------------
	// Support count part
	//--------------------------

	/**
	 * Gets the amount of support messages got from the remote sever
	 *
	 * @return The count of messages
	 */
	public static int getSupportMsgCount() {
		return sSupportMsgCount;
	}

	/**
	 * Get the current from cache
	 */
	public static void requestSupportMsgCountFromCache() {
		Log("requestSupportMsgCountFromCache");
		Helpshift.requestUnreadMessageCount(false);
	}

	/**
	 * Just send an async prob to the remote server
	 */
	public static void requestSupportMsgCountFromRemote() {
		Log("requestSupportMsgCountFromRemote");
		Helpshift.requestUnreadMessageCount(true);
	}

	public static void logout() {
		Helpshift.logout();
		mUserId = null;
	}

	/**
	 * Handle the params as a push notification
	 *
	 * @param context
	 * @param dataMap
	 * @param application
	 */
	public static void handlePush(Context context, Map<String, String> dataMap, Application application) {
		Log("handlePush ");

		// Pushes that arrive before initialization are ignored and are not counted.
		if (!mIsInitialized) {
			return;
		}

		Context contextToUse = context.getApplicationContext();
		if (contextToUse != null)
			context = contextToUse;
		mContext = context;

		Bundle bundle = Utils.mapToBundle(dataMap);
		Intent intent = new Intent();
		intent.putExtras(bundle);

		//Push come when support is not opened - increase the support count
		boolean isSupportOpen = HelpshiftDelegate.sIsOpen;
		// The unread count rises only while the support screen is closed.
		if (!isSupportOpen) {
			sSupportMsgCount++;
		}

		// In the foreground the delegate is told the new count. In the background a system
		// notification is posted instead.
		if (sIsActivityInForegorund) {
			if (mIsInitialized) {
				if (mHelpshiftSupportDelegate != null) {
					mHelpshiftSupportDelegate.didReceiveNotification(sSupportMsgCount);
				}
			}
		}
		else {
			if (mHelpshiftSupportDelegate == null || !isSupportOpen) {
				StringBuilder alertMessage = new StringBuilder();
				// With a count of 1 the text is "New message from Support". With 3 it is "3 new
				// messages from Support".
				if (sSupportMsgCount == 1) {
					alertMessage.append("New message from Support");
				}
				else {
					alertMessage.append(String.valueOf(sSupportMsgCount));

					alertMessage.append(" new messages from Support");
				}
				String appTitle = Utils.getApplicationName(mContext);
				String soundRes = StorageUtils.getSoundPath(context);
				// A fixed ID of 1 with the support tag means each new push replaces the previous
				// support notification instead of stacking.
				sendNotification(appTitle, alertMessage.toString(), 1, soundRes, bundle, Consts.HS_SUPPORT_TAG);
			}
		}
	}

	//Activity Cycle interface
	/**
	 * Update on Activity Resume
	 */
	@Override
	public void onActivityResume() {
		Log("onActivityResume");
		sIsActivityInForegorund = true;
		// If we are coming from a push notification we need to check specifically the latest notification intent
		Intent intent = ClawActivityCommon.mActivity.getIntent();
		if (intent != null && handleIntent(intent)) {
			sLaunchFromNotification = true;
		}

		// Clears the posted support notification, matching the tag and ID used in handlePush.
		NotificationUtils.cancel(Consts.HS_SUPPORT_TAG, 1);
	}

	/**
	 * Update on Activity Pause
	 */
	@Override
	public void onActivityPause() {
		Log("onActivityPause");
		sIsActivityInForegorund = false;
	}

	/**
	 * Update on Activity Create
	 */
	@Override
	public void onActivityCreate() {
		Log("onActivityCreate");
		sIsActivityInForegorund = true;
		// If we are coming from a push notification we need to check specifically the latest notification intent only if it was a support message
		Intent intent = ClawActivityCommon.mActivity.getIntent();
		if (intent != null && handleIntent(intent)) {
			sLaunchFromNotification = true;
		}
	}

	/**
	 * Update on Activity Start
	 */
	@Override
	public void onActivityStart() {
		Log("onActivityStart");
		sIsActivityInForegorund = true;
	}

	/**
	 * Update on Activity Stop
	 */
	@Override
	public void onActivityStop() {
		Log("onActivityStop");
		sIsActivityInForegorund = false;
	}

	@Override
	public void onActivityRestart() {
		Log("onActivityRestart");
		sIsActivityInForegorund = true;
	}

	/**
	 * Update on Activity Destroy
	 */
	@Override
	public void onActivityDestroy() {
		Log("onActivityDestroy");
		sIsActivityInForegorund = false;
	}

	/**
	 * Create local notification with content as a remote view
	 *
	 * @param title          The notification bars title
	 * @param message        The notification bars message
	 * @param resultIntent   The notification bars intent
	 * @param notificationId The notification id
	 * @param soundRes       The notification sound
	 * @param tag            The notification tag
	 */
	private static void createNotificationWithLocalContent(String title, String message, Intent resultIntent, int notificationId, String soundRes, String tag) {
		Notification notification = createNotificationBase(title, message, resultIntent, null, soundRes);
		notification.contentView = Utils.createRemoteView(mContext, StorageUtils.getLocalLayoutPrefix(mContext), title, message, null);
		notification.defaults |= Notification.DEFAULT_VIBRATE;

		NotificationManager notifyMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		notifyMgr.notify(tag, notificationId, notification);
	}

	/**
	 * Create a notification base
	 *
	 * @param title        The notification title
	 * @param message      The notification message
	 * @param resultIntent The result intent
	 * @param largeIcon    The large icon
	 * @param soundRes     The sound resource
	 * @return The new created notification
	 */
	private static Notification createNotificationBase(String title, String message, Intent resultIntent, Bitmap largeIcon, String soundRes) {
		final int smallIconId = mContext.getResources().getIdentifier("sb_ico", "drawable", mContext.getPackageName());
		final Bitmap icon = (largeIcon == null) ? Utils.getPackageIcon(mContext) : largeIcon;

		int pendingIntentId = Utils.getNextPendingIntentId(mContext);
		// A fresh request code per notification keeps the PendingIntent from being merged with
		// earlier ones. FLAG_ONE_SHOT allows it to fire only once.
		PendingIntent contentPendingIntent = PendingIntent.getActivity(mContext, pendingIntentId, resultIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		int notificationDefaults = Notification.DEFAULT_LIGHTS;

		final NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
				.setSmallIcon(smallIconId)
				.setLargeIcon(icon)
				.setContentTitle(title)
				.setContentText(message)
				.setContentIntent(contentPendingIntent)
				.setAutoCancel(true)
				.setTicker(title)
				.setWhen(System.currentTimeMillis());

		// Notification channels are required from Android O on
		final boolean useChannels = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
		// The channel must exist before a notification is posted on it. Recreating an existing
		// channel is harmless.
		if (useChannels) {
			createChannel();
			builder.setChannelId(Consts.CHANNEL_ID);
		}

		// Without a custom sound, both default sound and lights are used. With one, only default
		// lights are set, so the custom sound is not overridden.
		if (soundRes == null) {
			notificationDefaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
		}
		else {
			// Add custom sound
			Uri soundUri = Uri.parse("android.resource://" + mContext.getPackageName() + "/" + soundRes);
			builder.setSound(soundUri);
 		}
		builder.setDefaults(notificationDefaults);
 		return builder.build();
	}

	/**
	 * Send notification
	 *
	 * @param title          The notifucation title
	 * @param message        The notification message
	 * @param notificationId The notification id
	 * @param soundRes       The notification sound
	 * @param data           The data of notification options
	 * @param tag            The notification tag
	 */
	private static void sendNotification(String title, String message, int notificationId, String soundRes, Bundle data, String tag) {
		PackageManager pm = mContext.getPackageManager();
		// Tapping the notification relaunches the game's launcher activity with these extras.
		// handleIntent later finds them through HS_SUPPORT_TAG.
		Intent resultIntent = pm.getLaunchIntentForPackage(mContext.getPackageName());
		resultIntent.putExtra(Consts.NOTIFICATION_TITLE_KEY, title);
		resultIntent.putExtra(Consts.NOTIFICATION_MESSAGE_KEY, message);
		resultIntent.putExtra(Consts.NOTIFICATION_ID_KEY, Integer.toString(notificationId));
		resultIntent.putExtra(Consts.NOTIFICATION_JSON_DATA_KEY, data);
		resultIntent.putExtra(Consts.HS_SUPPORT_TAG, tag);

		createNotificationWithLocalContent(title, message, resultIntent, notificationId, soundRes, tag);
	}

	/**
	 * Check if the intent comes from a support notification click
	 *
	 * @param intent The intent for checking if there is a support tag
	 * @return True if possible handle or false otherwise
	 */
	private static boolean handleIntent(Intent intent) {
		boolean canHandleIntent = false;

		String originalNotificationTag = IntentUtils.getStringExtra(intent, Consts.HS_SUPPORT_TAG);
		if (originalNotificationTag != null) {
			HelpshiftBridge.Log("Coming from clicking a notification intent " + intent.getAction());
			boolean intentUsed = IntentUtils.getBooleanExtra(intent, Consts.INTENT_USED_KEY, false);

			// The intent is marked as used in place. This matters because onCreate and onResume
			// both examine the same activity intent.
			if (!intentUsed) {
				intent.putExtra(Consts.INTENT_USED_KEY, true);
				Bundle data = intent.getBundleExtra(Consts.NOTIFICATION_JSON_DATA_KEY);
				String jsonData = Utils.convertData(data);
				sLastNotificationData = jsonData;
				canHandleIntent = true;
			}
			else {
				HelpshiftBridge.Log("Previously coming from clicking a notification. Intent already Used");
			}
		}

		return canHandleIntent;
	}

	/**
	 * Check if the game was launched from a support notification
	 *
	 * @return True if the games main activity was launched from a support notification, false otherwise
	 */
	public static boolean isLaunchFromNotification() {
		return sLaunchFromNotification;
	}

	/**
	 * Check what is the last notification data
	 *
	 * @return the local notification data or empty string if null
	 */
	public static String getLastNotificationData() {
		// Returns an empty string rather than null, so native callers never receive null.
		String result = sLastNotificationData;
		if (sLastNotificationData == null) {
			result = "";
		}
		return result;
	}

	/**
	 * Reset the local notification data
	 */
	public static void resetLastNotificationData() {
		sLastNotificationData = null;
	}

	/**
	 * Helper method to find a icon identifier
	 *
	 * @param context      The context whose package is searched for the icon
	 * @param resourceName The drawable resource name to search for, without extension or path
	 * @return The id of the resource if found, 0 otherwise
	 */
	private static int getResourceIcon(Context context, String resourceName) {
		int resId = 0;

		try {
			String pkgName = context.getPackageName();
			Resources res = context.getPackageManager().getResourcesForApplication(pkgName);
			resId = res.getIdentifier(resourceName, "drawable", pkgName);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		return resId;
	}

	/**
	 * Create notification channel for newer versions of Android (protected by minimum version check)
	 */
	public static void createChannel() {
		// NotificationChannel exists only from API 26, so the guard is needed even though callers
		// also check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel mChannel = new NotificationChannel(Consts.CHANNEL_ID, Consts.CHANNEL_NAME, importance);
			mChannel.enableLights(true);
			mChannel.setShowBadge(true);
			mChannel.setLightColor(Color.WHITE);
			mChannel.setDescription(Consts.CHANNEL_DESC);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

			NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(mChannel);
		}
	}

	// Natives notification
	public static native String getLanguage();

	public static native String getUserId();

	public static native boolean isPayer();

	public static native void notifyInitialized();

	public static native void notifyNewConversationStarted();

	public static native void notifyConversationReopened();

	public static native void notifyConversationEnded();

	public static native void notifyConversationReplied();

	public static native void notifyConversationRepliedAccept();

	public static native void notifyConversationRepliedRejected();

	public static native void notifyOpened();

	public static native void notifyClosed();

	public static native void notifyConversationStatusChanged(String conversationID, String conversationDetailsJSON, boolean active);

	public static native void notifyReceiveSupportMsgCount(int message);

	public static native void notifyCSATSubmitted(String rating, String feedback);

	public static native void notifyChatScreenVisibilityChanged(boolean visible);

	public static native void notifyReceiveNotification(int count);
}
