/*
 * Feeds app events, purchases and device hints into the AppsFlyer SDK, and hands attribution
 * deeplinks back to native code. reportLaunch() must run first from the startup activity. It
 * initializes the SDK with the conversion listener and forwards a stored uninstall token. It
 * starts tracking only when GDPR consent is recorded and granted; otherwise it parks the key for
 * enableTracking(). Event methods call AppsFlyerImplementation's wrapper and attach the shared
 * battery and accelerometer fields once those are set. Deeplinks from the listener wait in a queue
 * until initializeDeeplinks() supplies the scheme, then go out through the native callback.
 */
package com.norlania.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.Nornetia.Android.ClawActivityCommon;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.midara.gdpr.GdprConsent;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AppsFlyer {
    private static final String AF_DEEPLINK_PATH = "af_dp";
    private static final String AF_LINK_PATH = "link";

    private static final String AF_TOKEN = "af_token";
    private static final String TAG = "AppsFlyer";
    private static final boolean DEBUG = false;

    /**
     * True once the SDK start call has been made. disableTracking() does nothing before that, and
     * enableTracking() uses it to choose between a first start and a resume.
     */
    private static boolean s_trackingStarted = false;
    private static boolean s_initialized = false;
    /**
     * Holds the dev key from reportLaunch() until the first enableTracking() when consent was
     * missing, and is emptied once used.
     */
    private static String s_afDevKey = "";

    /**
     * JSON of the install conversion, stored only when that conversion carried a deeplink; empty
     * until then.
     */
    private static String s_installConversionData = "";
    private static String s_lastConversionData = "";
    /**
     * Until initializeDeeplinks() runs, deeplinks go into s_startupDeeplinks instead of being
     * sent, because the scheme needed to build the notification is not known yet.
     */
    private static boolean s_isStartupDone = false;
    private static ArrayList<String> s_startupDeeplinks = new ArrayList<String>();
    private static String s_scheme = "";


    private static Context s_context = null;

    /**
     * Null means the value was never reported, and events then leave out the key.
     */
    private static Boolean s_accelerometerMoved = null;
    private static Boolean s_batteryPlugged = null;
    /**
     * -1 marks an unreported level, since any value below zero keeps the battery key out of
     * events; setBatteryInfo() sets level and plug state together.
     */
    private static float s_batteryLevel = -1;

    /**
     * Sets the currency code; an empty string leaves the currency unchanged. This throws if
     * reportLaunch() has not run yet, but only after the currency has already been set.
     */
    public static void initialize(String currencyCode, String ig) {

        if (!"".equals(currencyCode)) {
            AppsFlyerImplementation.getAppsFlyerImplementation().setCurrencyCode(currencyCode);
        }

        if (!s_initialized) {
            throw new RuntimeException("Appsflyer has to be initialized on the java side, call reportLaunch() from your boot / startup activity.");
        }
    }

    /**
     * stop(true) silences the SDK until enableTracking() resumes it, but only after tracking has
     * actually started.
     */
    public static void disableTracking() {

        if (!s_trackingStarted) {
            return;
        }

        if (s_context == null) {
            s_context = ClawActivityCommon.mActivity.getApplicationContext();
        }
        AppsFlyerLib.getInstance().stop(true, ClawActivityCommon.mActivity);
    }

    /**
     * The first call starts the SDK with the key parked by reportLaunch() and then clears it, so
     * reportLaunch() must have run before. Later calls pass stop(false) to resume after
     * disableTracking().
     */
    public static void enableTracking() {
        if (s_context == null) {
            s_context = ClawActivityCommon.mActivity.getApplicationContext();
        }

        if (!s_trackingStarted) {
            s_trackingStarted = true;
            AppsFlyerImplementation.getAppsFlyerImplementation().start(ClawActivityCommon.mActivity, s_afDevKey);
            s_afDevKey = "";
        } else {
            AppsFlyerLib.getInstance().stop(false, ClawActivityCommon.mActivity);
        }
    }

    public static void setDisableAdvertisingIdentifiers(boolean disable) {
        AppsFlyerLib.getInstance().setDisableAdvertisingIdentifiers(disable);
    }


    public static void reportLaunch(final AppCompatActivity activity, String afDeviceId) {
        reportLaunch(activity, afDeviceId, null);
    }

    public static void reportLaunch(final AppCompatActivity activity, String afDeviceId, String senderId) {
        log("reportLaunch " + afDeviceId);

        // Set before anything else so initialize() stops throwing, even if a later step in this
        // method throws.
        s_initialized = true;

        AppsFlyerLib.getInstance().init(afDeviceId, s_conversionDataListener, activity.getApplicationContext());
        AppsFlyerLib.getInstance().setDebugLog(DEBUG);
        AppsFlyerLib.getInstance().setCollectIMEI(false);

        s_context = activity.getApplicationContext();

        // The class-name probe ties uninstall tracking to whether the messaging service class is
        // packaged in the app.
        boolean appsflyerUninstallTrackingIsOn = true;
        try {
            Class.forName("com.norlania.appsflyer.AppsflyerMessagingService");
            log( "Appsflyer uninstall tracking available");
        } catch (ClassNotFoundException exception) {
            appsflyerUninstallTrackingIsOn = false;
            log("Appsflyer uninstall tracking not available");
        }



        if (appsflyerUninstallTrackingIsOn) {
            // senderId is required only when the service class is present and is otherwise
            // ignored; past this check it is only logged.
            if (senderId == null || senderId.isEmpty()) {

                throw new RuntimeException("Appsflyer senderId has to be set for uninstall tracking feature");
            }

            log("Appsflyer uninstall tracking enable with senderId: " + senderId);

            // A token the messaging service stored through saveToken(); null when none is stored
            // yet, and then nothing is sent from here.
            String token = getToken(s_context);
            if (token != null) {
                sendTokenToServer(s_context, token);
            }
        }

        // Without recorded, granted GDPR consent, the key is parked in s_afDevKey and the SDK
        // stays unstarted until enableTracking(); with consent, tracking starts right away.
        if (!GdprConsent.isSet(s_context) || !GdprConsent.get(s_context)) {
            s_afDevKey = afDeviceId;
        } else {
            s_trackingStarted = true;
            AppsFlyerImplementation.getAppsFlyerImplementation().start(s_context, afDeviceId);
        }
    }

    public static void reportInstall() {
        log("reportInstall");
    }

    public static void reportConversionEvent(String currency, String affiliation) {
        log("reportConversionEvent: " + currency + "; " + affiliation);

        reportEvent(currency, affiliation);
    }

    /**
     * The currency in the event values is fixed to USD. The log id and the device hints are added
     * only when present.
     */
    public static void reportPurchaseEvent(String logid, float value, String id) {
        log("reportPurchaseEvent: " + logid);

        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("af_content_id", logid);
        eventValue.put("af_revenue", value);
        eventValue.put("af_currency", "USD");

        if (id != null) {
            log("logId: " + id);
            eventValue.put("logId", id);
        }
        if (s_accelerometerMoved != null) {
            eventValue.put("accel", s_accelerometerMoved);
        }

        if (s_batteryLevel >= 0) {
            // The level is a fraction: 0.42 gives 42, and the cast truncates, so 0.999 gives 99.
            int percent = (int) (s_batteryLevel * 100f);
            eventValue.put("battery", percent);
        }

        if (s_batteryPlugged != null) {
            eventValue.put("plugged", s_batteryPlugged);
        }

        AppsFlyerImplementation.getAppsFlyerImplementation().logEvent(ClawActivityCommon.mActivity, "af_purchase", eventValue);
    }

    public static void reportPurchaseCancelled() {
        log("reportPurchaseCancelled");
        // Sent as an event named purchase_canceled with no value, so only the device hints go
        // along.
        reportEvent("purchase_canceled", null);
    }

    public static void reportLevelAchievedEvent(String levelLogId, String score) {
        log("reportLevelAchievedEvent: " + levelLogId);
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("af_level", levelLogId);
        // A null or empty score is left out, and the event then carries only af_level.
        if (score != null && !score.isEmpty()) {
            eventValue.put("af_score", score);
        }

        AppsFlyerImplementation.getAppsFlyerImplementation().logEvent(ClawActivityCommon.mActivity, "af_level_achieved", eventValue);
    }

    public static void reportRetencyEvent(String eventName) {
        log("reportRetencyEvent: " + eventName);
        reportEvent(eventName, null);
    }

    /**
     * Adds the optional value and the device hints. When none of them apply, null is passed
     * instead of an empty map.
     */
    public static void reportEvent(String eventName, String value) {
        log("reportEvent: " + eventName);

        Map<String, Object> eventValue = new HashMap<String, Object>();
        if (value != null && !value.equals("")) {
            log("reportEventValue: " + value);
            eventValue.put("value", value);
        }

        if (s_accelerometerMoved != null) {
            eventValue.put("accel", s_accelerometerMoved);
        }

        if (s_batteryLevel >= 0) {
            int percent = (int) (s_batteryLevel * 100f);
            eventValue.put("battery", percent);
        }

        if (s_batteryPlugged != null) {
            eventValue.put("plugged", s_batteryPlugged);
        }

        AppsFlyerImplementation.getAppsFlyerImplementation().logEvent(ClawActivityCommon.mActivity, eventName, eventValue.isEmpty() ? null : eventValue);
    }

    /**
     * Works like reportEvent() but never attaches the battery or accelerometer hints.
     */
    public static void reportRawEvent(String eventName, String value) {
        log("reportRawEvent: " + eventName);

        Map<String, Object> eventValue = new HashMap<String, Object>();
        if (value != null && !value.equals("")) {
            eventValue.put("value", value);
        }

        AppsFlyerImplementation.getAppsFlyerImplementation().logEvent(ClawActivityCommon.mActivity, eventName, eventValue.isEmpty() ? null : eventValue);
    }

    public static String getLastConversionData() {
        return AppsFlyer.s_lastConversionData;
    }

    public static void setLastConversionData(String conversionString) {
        AppsFlyer.s_lastConversionData = conversionString;
    }

    /**
     * Wraps the stored install data with the current scheme, so the result depends on
     * initializeDeeplinks() having run; before any install deeplink, the payload part is empty.
     */
    public static String getInstallConversionData() {

        return createNotification(s_installConversionData);
    }

    public static String getId() {
        return AppsFlyerLib.getInstance().getAppsFlyerUID(ClawActivityCommon.mActivity);
    }

    /**
     * Both success callbacks convert the data to JSON and forward it only when it holds a
     * deeplink. Install data and open-attribution data are kept in separate fields.
     */
    public static AppsFlyerConversionListener s_conversionDataListener = new AppsFlyerConversionListener() {

        @Override
        public void onConversionDataSuccess(final Map<String, Object> conversionData) {

            // Values are copied as strings and nulls are dropped, so isDeeplinkUrl() and
            // mapToJsonString() can work on a string map.
            Map<String, String> map = new HashMap<String, String>();
            for (String key : conversionData.keySet()) {
                Object object = conversionData.get(key);
                if (object != null) {
                    map.put(key, object.toString());
                }
            }

            if (AppsFlyer.isDeeplinkUrl(map)) {
                AppsFlyer.s_installConversionData = mapToJsonString(map);
                AppsFlyer.notifyDeeplinkReceived(AppsFlyer.s_installConversionData);
            }
        }

        @Override
        public void onConversionDataFail(String errorMessage) {
            log("error getting conversion data: " + errorMessage);
        }

        @Override
        public void onAppOpenAttribution(Map<String, String> conversionData) {
            if (isDeeplinkUrl(conversionData)) {
                setLastConversionData(mapToJsonString(conversionData));
                notifyDeeplinkReceived(getLastConversionData());
            }
        }

        @Override
        public void onAttributionFailure(String errorMessage) {
            log("AppOpenAttribution error onAttributionFailure : " + errorMessage);
        }
    };

    /**
     * A map counts as a deeplink when either af_dp or link is non-empty.
     */
    private static boolean isDeeplinkUrl(Map<String, String> map) {
        String link = map.get(AF_LINK_PATH);
        String deeplink = map.get(AF_DEEPLINK_PATH);
        return ((deeplink != null && !deeplink.isEmpty()) || (link != null && !link.isEmpty()));
    }

    /**
     * Skips null and empty values and URL-decodes only the link entry, so %3A in a link becomes
     * ':'. Any JSON or decoding error returns an empty string instead of partial output.
     */
    public static String mapToJsonString(Map<String, String> map) {
        try {
            JSONObject json = new JSONObject();
            for (String key : map.keySet()) {
                String value = map.get(key);
                if (value != null && !value.isEmpty()) {
                    if(key.equals(AF_LINK_PATH)){
                        json.put(key, URLDecoder.decode(value, "UTF-8"));
                    }else {
                        json.put(key, value);
                    }
                }
            }
            return json.toString();
        } catch (JSONException e) {
            log("Map parse json Error");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            log("Link decoding error");
        }

        return "";
    }

    /**
     * Records the scheme and flushes the deeplinks that arrived before startup finished; deeplinks
     * arriving later are delivered at once.
     */
    public static void initializeDeeplinks(String scheme) {
        log("initializeDeeplinks: " + scheme);

        AppsFlyer.s_scheme = scheme;
        AppsFlyer.s_isStartupDone = true;

        sendPendingNotifications();
    }

    private static void notifyDeeplinkReceived(String deeplinkUrl) {
        log("notifyDeeplinkReceived: " + deeplinkUrl);

        // Queued URLs are stored raw and are wrapped only when flushed, after the scheme is known.
        if (s_isStartupDone) {
            nativeNotifyDeeplinkReceived(createOpenNotification(deeplinkUrl));
        } else {
            s_startupDeeplinks.add(deeplinkUrl);
        }
    }

    private static void sendPendingNotifications() {
        // Delivers in arrival order, then empties the queue so a repeated initializeDeeplinks()
        // call does not resend them.
        for (String deeplinkUrl : s_startupDeeplinks) {
            nativeNotifyDeeplinkReceived(createOpenNotification(deeplinkUrl));
        }
        s_startupDeeplinks.clear();
    }


    /**
     * Leaves out values that read as the text null. Returns null, not an empty map, when the
     * string is not valid JSON.
     */
    private Map<String, String> stringToMap(String jsonStrData) {
        Map<String, String> resultMap = new HashMap<String, String>();
        try {
            JSONObject jsonData = new JSONObject(jsonStrData);

            Iterator<String> iter = jsonData.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                String value = jsonData.getString(key);
                if(!"null".equals(value)) {
                    resultMap.put(key, value);
                }
            }
        } catch (JSONException e) {
            log("string Data parsing json error" + e.getMessage());
            return null;
        }

        return resultMap;
    }


    /**
     * The write runs on a new thread because commit() blocks. The caller returns before the token
     * is stored, so an immediate getToken() may not see it.
     */
    public static void saveToken(Context context, final String token) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        new Thread(new Runnable() {
            public void run() {
                sharedPreferences.edit().putString(AF_TOKEN, token).commit();
            }
        }).start();
    }

    public static String getToken(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString(AF_TOKEN, null);
    }

    /**
     * The SDK upload runs on a separate thread, and nothing reports its result back.
     */
    public static void sendTokenToServer(final Context context, final String token) {
        new Thread(new Runnable() {
            public void run() {
                log("Appsflyer send token to server: " + token);
                AppsFlyerLib.getInstance().updateServerUninstallToken(context, token);
            }
        }).start();
    }

    public static void setBatteryInfo(float batteryLevel, boolean isPlugged) {
        s_batteryLevel = batteryLevel;
        s_batteryPlugged = isPlugged;
    }

    public static void setCustomerId(String customerId) {
        AppsFlyerImplementation.getAppsFlyerImplementation().setCustomerUserId(customerId);
    }

    public static void setAccelerometerMoved(boolean moved) {
        s_accelerometerMoved = moved;
    }

    private static String createOpenNotification(String payload) {
        Uri uri = Uri.parse(AppsFlyer.s_scheme + "://open");

        return uri + "?hg_data:" + payload;
    }

    /**
     * Unlike createOpenNotification(), this adds no ://open part: myapp?hg_data:{"a":"b"}.
     */
    private static String createNotification(String payload) {
        return AppsFlyer.s_scheme + "?hg_data:" + payload;
    }

    /**
     * Logs only while DEBUG is true. Long messages are split recursively into 126-character
     * chunks, so a 300-character message logs as 126, 126 and 48.
     */
    public static void log(String msg) {
        if (DEBUG) {
            String tag = TAG;
            int maxLenth = 126;
            if (msg.length() > maxLenth) {
                Log.d(tag, msg.substring(0, maxLenth));
                log(msg.substring(maxLenth));
            } else {
                Log.d(tag, msg);
            }
        }
    }

    /**
     * Implemented in native code; receives every deeplink notification built here.
     */
    private static native void nativeNotifyDeeplinkReceived(String notification);
}
