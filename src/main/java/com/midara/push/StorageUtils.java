/*
 * Keeps push-notification state in the private preferences file "hg_notifications_prefs": a set of
 * reward tokens, two sets of tracking ids (normal and in-game), and single values for sound path,
 * vibration and two layout prefixes. checkForPushReward and checkForTrackingIds read extras from
 * the launching activity's intent and add them through storeRewardToken and storeTrackingIds.
 * listPushes, listTrackingIds, removePayload and removeTrackingId later read or prune those sets.
 * The list and remove methods reach preferences through the static ClawActivityCommon.mActivity,
 * so it must be set before they run, while the store and get methods take their own context. Every
 * write uses commit(), which saves synchronously before returning.
 */
package com.midara.push;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

import com.Nornetia.Android.ClawActivityCommon;
import com.midara.IntentUtils;

import java.util.Set;
import java.util.TreeSet;

public class StorageUtils {
    private static final String TAG = "StorageUtils";
    /**
     * Deletes one reward token from "hg_push_tokens"; when the set was never stored or lacks the
     * token, nothing is written.
     */
    public static void removePayload(String token) {
        Utils.log(TAG, "remove(): " + token);
		SharedPreferences prefs = ClawActivityCommon.mActivity.getSharedPreferences(
                "hg_notifications_prefs", Context.MODE_PRIVATE);
        Set<String> tokens = prefs.getStringSet("hg_push_tokens", null);
        if (tokens != null && tokens.contains(token)) {
            Utils.log(TAG, "key exists");
            // The set returned by getStringSet must not be modified, so the removal happens on a
            // copy that is then written back.
            tokens = new TreeSet<String>(tokens);
            tokens.remove(token);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putStringSet("hg_push_tokens", tokens);
            editor.commit();
        }
    }

    /**
     * Returns true only when the intent carries the reward-token extra, and only after that token
     * has been added to the stored set.
     */
    public static boolean checkForPushReward(AppCompatActivity activity) {
        Utils.log(TAG, "checkForPushReward()");
        String token = IntentUtils.getStringExtra(activity.getIntent(), "hgNotificationTokenReward");
        if (token != null) {
            storeRewardToken(activity, token);
            return true;
        }
        return false;
    }
    /**
     * A received id always goes to the normal set (inGame false); when the extra is absent the
     * result is "" rather than null, so callers need no null check.
     */
    public static String checkForTrackingIds(AppCompatActivity activity) {
        Utils.log(TAG, "checkForTrackingIds()");
        String trackingId = IntentUtils.getStringExtra(activity.getIntent(), "hgNotificationTrackingId");
        if (trackingId != null) {
            Utils.log(TAG, "received push trackingId:" + trackingId);
            storeTrackingIds(activity, trackingId, false);
        } else {
            trackingId = "";
        }
        return trackingId;
    }
    /**
     * Returns the stored reward tokens as an array; an unsaved set gives an empty array, not null.
     */
    public static String[] listPushes() {
        Utils.log(TAG, "listPushes()");
        SharedPreferences prefs = ClawActivityCommon.mActivity.getSharedPreferences(
                "hg_notifications_prefs", Context.MODE_PRIVATE);
        Set<String> tokens = prefs.getStringSet("hg_push_tokens", null);
        if (tokens != null) {
            return tokens.toArray(new String[tokens.size()]);
        } else {
            return new String[0];
        }
    }

    /**
     * inGame chooses which of the two tracking-id sets is read; an unsaved set gives an empty
     * array.
     */
    public static String[] listTrackingIds(boolean inGame) {
        Utils.log(TAG, "listTrackingIds()");
        SharedPreferences prefs = ClawActivityCommon.mActivity.getSharedPreferences(
                "hg_notifications_prefs", Context.MODE_PRIVATE);
        Set<String> tokens = prefs.getStringSet(inGame?"hg_push_ingame_tracking_ids":"hg_push_normal_tracking_ids", null);
        if (tokens != null) {
            return tokens.toArray(new String[tokens.size()]);
        } else {
            return new String[0];
        }
    }

    // Removes the id from the normal set if present there, otherwise from the in-game set.
    public static void removeTrackingId(String trackingId) {
        Utils.log(TAG, "remove(): " + trackingId);
		SharedPreferences prefs = ClawActivityCommon.mActivity.getSharedPreferences(
                "hg_notifications_prefs", Context.MODE_PRIVATE);
        String prefkey = "hg_push_normal_tracking_ids";
        Set<String> trackingIds = prefs.getStringSet("hg_push_normal_tracking_ids", null);
        Set<String> inGameTrackingIds = prefs.getStringSet("hg_push_ingame_tracking_ids", null);
        // trackingIds is nulled when the normal set lacks the id so the in-game check below can
        // claim it, and prefkey then names the set to rewrite. Example: "a" stored only in-game
        // fails here, the next test finds it, prefkey becomes the in-game key, and the copy
        // without "a" is committed there. An id in neither set leaves trackingIds null and nothing
        // is written.
        if (trackingIds != null && trackingIds.contains(trackingId)) {
            prefkey = "hg_push_normal_tracking_ids";
        }else {
            trackingIds = null;
        }
        if ((trackingIds == null) && (inGameTrackingIds != null && inGameTrackingIds.contains(trackingId))) {
            prefkey = "hg_push_ingame_tracking_ids";
            trackingIds = inGameTrackingIds;
        }
        if (trackingIds != null) {
            Utils.log(TAG, "key exists");
            // Copies the stored set before removing, since the instance from getStringSet must not
            // be changed in place.
            trackingIds = new TreeSet<String>(trackingIds);
            trackingIds.remove(trackingId);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putStringSet(prefkey, trackingIds);
            editor.commit();
            Utils.log(TAG, "key deleted and saved");
        }
    }

    /**
     * Adds trackingId to the normal or in-game set by rebuilding it as a fresh TreeSet from the
     * stored one; adding an id that is already present leaves the set unchanged.
     */
    public static void storeTrackingIds(AppCompatActivity activity, String trackingId, boolean inGame) {
        Utils.log(TAG, "store push trackingId");
        SharedPreferences prefs = activity.getSharedPreferences(
                "hg_notifications_prefs", Context.MODE_PRIVATE);
        Set<String> existingIds = prefs.getStringSet(inGame?"hg_push_ingame_tracking_ids":"hg_push_normal_tracking_ids" ,null);
        Set<String> ids = new TreeSet<String>();
        if (existingIds != null) {
            ids.addAll(existingIds);
        }
        ids.add(trackingId);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet(inGame?"hg_push_ingame_tracking_ids":"hg_push_normal_tracking_ids", ids);
        editor.commit();
        Utils.log(TAG, "stored push trackingId done for id " + trackingId);
    }
    
    /**
     * Adds rewardToken to "hg_push_tokens" the same way, copying the stored set into a new TreeSet
     * first; a repeated token is kept once.
     */
    public static void storeRewardToken(AppCompatActivity activity, String rewardToken) {
        Utils.log(TAG, "received push rewardToken" + rewardToken);
        SharedPreferences prefs = activity.getSharedPreferences(
                "hg_notifications_prefs", Context.MODE_PRIVATE);
        Set<String> existingTokens = prefs.getStringSet("hg_push_tokens",null);
        Set<String> tokens = new TreeSet<String>();
        if (existingTokens != null) {
            tokens.addAll(existingTokens);
        }
        tokens.add(rewardToken);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("hg_push_tokens", tokens);
        editor.commit();
        Utils.log(TAG, "stored push rewardToken done");
    }	
	
	/**
	 * Overwrites the stored sound path; getSoundPath returns null until a path has been stored.
	 */
	public static void storeSoundPath(String soundPath, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("hg_notifications_prefs",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("hgNotificationSound", soundPath);
        editor.commit();
        Utils.log(TAG, "stored soundPath: " + soundPath);
    }

    public static String getSoundPath(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("hg_notifications_prefs",
                Context.MODE_PRIVATE);
        String result = prefs.getString("hgNotificationSound", null);
        if (result!=null) {
            Utils.log(TAG, "getSoundPath: " + result);
        }
        return result;
    }
	
    /**
     * Saves the vibration flag read by getVibrationSettings.
     */
    public static void storeVibrationSettings(boolean vibration, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("hg_notifications_prefs",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("hgNotificationVibration", vibration);
        editor.commit();
        Utils.log(TAG, "stored vibration settings: " + vibration);
    }
    public static boolean getVibrationSettings(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("hg_notifications_prefs",
                Context.MODE_PRIVATE);
        // Vibration counts as on when the flag was never stored.
        boolean result = prefs.getBoolean("hgNotificationVibration", true);
        Utils.log(TAG, "getVibrationSettings: " + result);
        return result;
    }
    public static void storeLocalLayoutPrefix(String localLayoutPrefix, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("hg_notifications_prefs",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("hgNotificationLocalLayoutPrefix", localLayoutPrefix);
        editor.commit();
        Utils.log(TAG, "stored local layout prefix: " + localLayoutPrefix);
    }
    public static String getLocalLayoutPrefix(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("hg_notifications_prefs",
                Context.MODE_PRIVATE);
        // Falls back to "local" when no prefix was stored; the value feeds name lookups such as
        // "local_notification" in Utils.createRemoteView.
        String result = prefs.getString("hgNotificationLocalLayoutPrefix", "local");
        Utils.log(TAG, "getLocalLayoutPrefix: " + result);
        return result;
    }
    public static void storeDownloadedLayoutPrefix(String downloadedLayoutPrefix, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("hg_notifications_prefs",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("hgNotificationDownloadedLayoutPrefix", downloadedLayoutPrefix);
        editor.commit();
        Utils.log(TAG, "stored downloaded layout prefix: " + downloadedLayoutPrefix);
    }
    public static String getDownloadedLayoutPrefix(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("hg_notifications_prefs",
                Context.MODE_PRIVATE);
        // Falls back to "remote" when no downloaded-layout prefix was stored.
        String result = prefs.getString("hgNotificationDownloadedLayoutPrefix", "remote");
        Utils.log(TAG, "getDownloadedLayoutPrefix: " + result);
        return result;
    }
    
}
