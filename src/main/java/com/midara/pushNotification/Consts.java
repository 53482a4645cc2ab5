/*
 * Shared string keys and settings for push handling: the listener service reads the notification
 * keys from the message data and copies them into the launch intent, the bridge reads them back
 * from the activity intent, and the channel values configure the notification channel on Android
 * 8.0 and later.
 */
package com.midara.pushNotification;

public class Consts
{
    public static final String NOTIFICATION_TAG_KEY = "hgNotificationTag";
    public static final String NOTIFICATION_TAG_VALUE = "hgGcm";

    public static final String NOTIFICATION_ID_KEY = "hgNotificationId";
    public static final String NOTIFICATION_MESSAGE_KEY = "hgNotificationMessage";
    public static final String NOTIFICATION_TITLE_KEY = "hgNotificationTitle";
    public static final String NOTIFICATION_CUSTOM_ICON_URL_KEY = "hgNotificationCustomIconUrl";
    public static final String NOTIFICATION_JSON_DATA_KEY = "hgNotificationJsonData";
    public static final String NOTIFICATION_GROUP_ID_KEY = "hgNotificationGroupId";

    /**
     * Messages and intents without this key are not treated as push notifications by the listener
     * or the bridge.
     */
    public static final String NOTIFICATION_HG_KEY = "hg";
    public static final String NOTIFICATION_HG_CAMPAIGN_ID_KEY = "hgCampaignId";
    public static final String NOTIFICATION_HG_CAMPAIGN_NAME_KEY = "hgCampaignName";

    /**
     * Set on the activity intent once its notification extras are handled, so a later lifecycle
     * callback does not report the same launch twice.
     */
    public static final String INTENT_USED_KEY = "intentUsed";
    public  final static String REGISTRATION_COMPLETE = "registrationComplete";
    public  final static String SENT_TOKEN_TO_SERVER = "sentTokenToServer";

    public static final String CHANNEL_ID = "com.midara.notifications.default";
    public static final String CHANNEL_NAME = "Default Notifications";
    public static final String CHANNEL_DESC = "Default activities and events notifications";

    public static final boolean DEBUG = false;

}
