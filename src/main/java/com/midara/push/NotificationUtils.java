/*
 * Cancels posted notifications through the system NotificationManager, taken from the activity in
 * ClawActivityCommon.mActivity, which has to be set. There are three variants: cancel everything,
 * cancel by id only, or cancel by tag plus id.
 */
package com.midara.push;

import android.app.NotificationManager;
import android.content.Context;

import com.Nornetia.Android.ClawActivityCommon;

public class NotificationUtils {

    private static final String TAG = "NotificationUtils";

    public static void cancelAll() {
        Utils.log(TAG, "cancel all notifications");
        NotificationManager notificationManager = (NotificationManager) ClawActivityCommon.mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * parseInt turns "42" into 42 and throws NumberFormatException for text that is not a number,
     * such as "abc".
     */
    public static void cancel(String pushId) { //only without tag
        Integer intPushId = Integer.parseInt(pushId);
        cancel(intPushId);
    }

    public static void cancel(int pushId) { //only without tag
        NotificationManager notificationManager = (NotificationManager) ClawActivityCommon.mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        Utils.log(TAG, "cancel notification id " + Integer.toString(pushId));
        notificationManager.cancel(pushId);
    }

    /**
     * A notification is removed only if both the tag and the id match.
     */
    public static void cancel(String tag, int notificationId) {
        NotificationManager notificationManager = (NotificationManager) ClawActivityCommon.mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        Utils.log(TAG, "cancel notification with tag: " + tag + " and id: " + Integer.toString(notificationId));
        notificationManager.cancel(tag, notificationId);
    }
}
