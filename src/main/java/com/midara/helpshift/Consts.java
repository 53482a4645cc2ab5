/*
 * Holds the fixed values that HelpshiftBridge uses for its debug switch, preference keys,
 * notification intent extras, notification channel identity and log tag.
 */
package com.midara.helpshift;

 /**
  * Helpshift configuration constants
  */
 public class Consts {
 
 	/**
 	 * Enable/disable debug messages
 	 */
 	public static final boolean DEBUG = false;

 	/**
 	 * Shared Preferences settings
 	 */
 	public static final String PREFS_FILE = "helpshiftTempKeys";
 	public static final String FCM_TOKEN = "hsFcmToken";
 	public static final String SENT_TOKEN_TO_SERVER = "helpshiftSentTokenToServer";
 	public static final String REGISTRATION_COMPLETE = "helpshiftRegistrationComplete";
 
 	/**
 	 * Used in Notifications
 	 */
 	public static final String HS_SUPPORT_TAG = "hsSupportTag";
 	public static final String NOTIFICATION_TITLE_KEY = "hsNotificationTitle";
 	public static final String NOTIFICATION_MESSAGE_KEY = "hsNotificationMessage";
 	/**
 	 * Intent extras must store the id as a string, so sendNotification converts the integer id
 	 * before putting it here.
 	 */
 	public static final String NOTIFICATION_ID_KEY = "hsNotificationId";
 	/**
 	 * Holds the push data Bundle. handleIntent converts it to a JSON string when the app is
 	 * launched from the notification.
 	 */
 	public static final String NOTIFICATION_JSON_DATA_KEY = "hsNotificationJsonData";
 	/**
 	 * Channel registration and the notification builder both use this id, so the two must match or
 	 * notifications on Android O and later find no channel.
 	 */
 	public static final String CHANNEL_ID = "com.midara.notifications.default";
 	public static final String CHANNEL_NAME = "Default Notifications";
 	public static final String CHANNEL_DESC = "Default activities and events notifications";
 
 	/**
 	 * Other params
 	 */
 	public static final String TAG = "Helpshift";
 	/**
 	 * Set to true after the first handling, so a later resume with the same launch intent is not
 	 * processed again.
 	 */
 	public static final String INTENT_USED_KEY = "intentUsed";
 
 }
