/*
 * Connects the app's Branch session to deep-link delivery. initSessionTracking obtains the Branch
 * instance. init and reinit apply stored consent to tracking and then start or restart the session
 * with a listener. On success the default listener queues an intent holding the referring params
 * whenever they contain one of four campaign keys. sendBroadcasts delivers queued intents to the
 * DeepLinkReceiver that initialize registers, so intents queued before registration wait in the
 * queue until then. All methods share the static state, and events are logged on background
 * threads by trackEvent.
 */
package com.midara.deeplink;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.Nornetia.Android.ClawActivityCommon;
import com.midara.gdpr.GdprConsent;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.BranchEvent;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeepLink {

    /**
     * Non-null only after initialize has registered a receiver. release unregisters it and sets it
     * back to null, and sendBroadcasts does nothing while it is null.
     */
    static private DeepLinkReceiver sReceiver = null;
    static private Branch sBranch = null;
    static private String mScheme = "";
    static private IIntentUpdatable sIntentUpdatable = null;
    /**
     * FIFO of intents waiting for a receiver. queueIntent fills it, sendBroadcasts drains it, and
     * release empties it.
     */
    static private LinkedList<Intent> sIntentQueue = new LinkedList<Intent>();

    /**
     * The only place sBranch is set. Call it before init, reinit, enableTracking or
     * disableTracking, because those paths call sBranch without a null check.
     */
    public static void initSessionTracking(Application application)
    {
        sBranch = Branch.getAutoInstance(application);
    }

    /**
     * Shorthand for defaultState true, so tracking is disabled when no consent is stored.
     */
    public static void init(IIntentUpdatable intentUpdatable)
    {
        init(intentUpdatable, true);
    }

    /**
     * Uses the default listener and ClawActivityCommon.mActivity. That activity must already be
     * set, since its application context is read.
     */
    public static void init(IIntentUpdatable intentUpdatable, boolean defaultState)
    {
        init(intentUpdatable, defaultBranchReferralInitListener, ClawActivityCommon.mActivity, defaultState);
    }

    public static void init(IIntentUpdatable intentUpdatable, Branch.BranchReferralInitListener branchReferralInitListener, AppCompatActivity activity, boolean defaultState)
    {
        // Kept for openDeepLink. reinit does not change it.
        sIntentUpdatable = intentUpdatable;

        Context context = activity.getApplicationContext();

        // A stored consent value decides: true enables tracking and false disables it. With
        // nothing stored, defaultState true disables tracking, and false leaves Branch's current
        // tracking state unchanged.
        if (GdprConsent.isSet(context)) {
            if (GdprConsent.get(context)) {
                DeepLink.enableTracking();
            } else {
                DeepLink.disableTracking();
            }
        } else if (defaultState) {
            DeepLink.disableTracking();
        }

        // update connection security settings to Branch can send data
        DeepLinkConnectionSecurityHandler.updateConnectionSecurity(context);

        // init branch session
        Intent intent = activity.getIntent();
        // Passes the data URI of the activity's launch intent, or null when there is no intent.
        // The listener receives the session result later.
        Branch.sessionBuilder(activity).withCallback(branchReferralInitListener).withData(intent != null ? intent.getData() : null).init();
    }

    public static void reinit()
    {
        reinit(true);
    }

    public static void reinit(boolean defaultState)
    {
        reinit(defaultBranchReferralInitListener, ClawActivityCommon.mActivity, defaultState);
    }

    /**
     * Applies the same consent rules as init, then restarts the session on the given activity. It
     * passes no intent data and leaves sIntentUpdatable as it was.
     */
    public static void reinit(Branch.BranchReferralInitListener branchReferralInitListener, AppCompatActivity activity, boolean defaultState)
    {
        Context context = activity.getApplicationContext();

        if (GdprConsent.isSet(context)) {
            if (GdprConsent.get(context)) {
                DeepLink.enableTracking();
            } else {
                DeepLink.disableTracking();
            }
        } else if (defaultState){
            DeepLink.disableTracking();
        }

        // re-init branch session
        Branch.sessionBuilder(activity).withCallback(branchReferralInitListener).reInit();
    }

    static public void initialize(String scheme, boolean useDebugMode)
    {
        mScheme = scheme;

        // Logging is turned on only if initSessionTracking has already run.
        if (useDebugMode && sBranch != null) {
            Branch.enableLogging();
        }

        if (sReceiver == null) {
            try {
                DeepLinkReceiver receiver = new DeepLinkReceiver();
                IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
                filter.addCategory(Intent.CATEGORY_BROWSABLE);
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                filter.addDataScheme(scheme);
                // Registered as not exported on mActivity. The filter matches ACTION_VIEW, both
                // categories and the given scheme, which are the same values sendBroadcasts stamps
                // on every intent.
                ContextCompat.registerReceiver(ClawActivityCommon.mActivity, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
                // Assigned only after registration succeeds. Because the empty catch swallows any
                // failure, sReceiver then stays null and a later initialize call tries again.
                sReceiver = receiver;

                // Delivers any intents the listener queued before a receiver existed.
                sendBroadcasts();
            }
            catch (Exception e){
            }
        }
    }

    static public void release()
    {
        // Pending intents are dropped, so nothing queued before release is delivered after a later
        // initialize.
        sIntentQueue.clear();

        if (sReceiver != null) {
            ClawActivityCommon.mActivity.unregisterReceiver(sReceiver);
            sReceiver = null;
        }
    }

    static public void queueIntent(Intent intent)
    {
        sIntentQueue.add(intent);
    }

    static public void sendBroadcasts()
    {
        sendBroadcasts(ClawActivityCommon.mActivity);
    }

    static public void sendBroadcasts(AppCompatActivity activity)
    {
        // Without a receiver the queue stays intact for a later call.
        if (sReceiver == null) { return; }

        while (!sIntentQueue.isEmpty()) {
            Intent intent = sIntentQueue.remove();
            intent.setData(Uri.parse(mScheme + "://open"));
            intent.setComponent(null);
            intent.setPackage(activity.getApplicationContext().getPackageName());
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setFlags(0);

            activity.sendBroadcast(intent);
        }
    }

    /**
     * On success it queues an intent only when one of the four keys is present. It then flushes
     * the queue whether or not it added anything. On error it only logs.
     */
    static private Branch.BranchReferralInitListener defaultBranchReferralInitListener = new Branch.BranchReferralInitListener() {
        @Override
        public void onInitFinished(JSONObject latestParams, BranchError error) {
            if (error == null) {
                if (latestParams.has("campaign_key") || latestParams.has("campaign_shop_open") || latestParams.has("campaign_braze_iam") || latestParams.has("deeplink")) {
                    Intent intent = new Intent();
                    // This key, the package name plus ".branch_data", must match the one
                    // DeepLinkReceiver reads.
                    String key = ClawActivityCommon.mActivity.getApplicationContext().getPackageName() + ".branch_data";
                    intent.putExtra(key, latestParams.toString());
                    queueIntent(intent);
                }

                sendBroadcasts();
            }
            else {
                Log.e(Consts.TAG, "init error: " + error.getMessage());
            }
        }
    };

    /**
     * Returns "" when sBranch is unset or none of the four keys is present. For example, scheme
     * "myapp" and params {"deeplink":"x"} give myapp?branch_data:{"deeplink":"x"}, which has no
     * "://open" unlike the receiver's string.
     */
    static public String getFirstReferringParams() {
        String deepLinkString = "";
        if (sBranch != null) {
            JSONObject params = sBranch.getFirstReferringParams();
            if (params.has("campaign_key") || params.has("campaign_shop_open") || params.has("campaign_braze_iam") || params.has("deeplink")) {
                deepLinkString = mScheme + "?branch_data:" + params.toString();
            }
        }
        return deepLinkString;
    }

    /**
     * Same checks and format as getFirstReferringParams, but built from the latest session's
     * params.
     */
    static public String getLatestReferringParams() {
        String deepLinkString = "";
        if (sBranch != null) {
            JSONObject params = sBranch.getLatestReferringParams();
            if (params.has("campaign_key") || params.has("campaign_shop_open") || params.has("campaign_braze_iam") || params.has("deeplink")) {
                deepLinkString = mScheme + "?branch_data:" + params.toString();
            }
        }
        return deepLinkString;
    }

    /**
     * Returns at once and starts a new thread for each call. Separate calls therefore have no
     * guaranteed order and send no completion signal.
     */
    static public void trackEvent(final String eventName)
    {
        if (ClawActivityCommon.mActivity.getApplicationContext() == null)
            return;

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                BranchEvent event = new BranchEvent(eventName);
                event.logEvent(ClawActivityCommon.mActivity.getApplicationContext());
            }
        }).start();
    }

    static public void enableTracking()
    {
        // Passing false to Branch's disableTracking is what turns tracking back on.
        sBranch.disableTracking(false);
    }

    static public void disableTracking()
    {
        sBranch.disableTracking(true);
    }

    /**
     * parameters must be non-null. It is read on the worker thread, not at the time of the call.
     */
    static public void trackEvent(final String eventName, final JSONObject parameters) throws IllegalArgumentException, IllegalStateException
    {
        if (ClawActivityCommon.mActivity.getApplicationContext() == null)
            return;

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                BranchEvent event = new BranchEvent(eventName);
                // names() is null for an empty object
                JSONArray jsonArray = parameters.names();
                // Each value is sent as a string; numbers and booleans are converted.
                for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                    String key;
                    String val;
                    // A key or value that cannot be read is logged and skipped, so the event is
                    // still logged with the remaining properties.
                    try {
                        key = (String)jsonArray.get(i);
                        val = parameters.getString(key);
                    } catch (JSONException e) {
                        Log.e(Consts.TAG, e.getMessage());
                        continue;
                    }
                    event.addCustomDataProperty(key, val);
                }

                event.logEvent(ClawActivityCommon.mActivity.getApplicationContext());
            }
        }).start();
    }

    /**
     * Does nothing until init has set sIntentUpdatable. It builds an intent for the current
     * activity's own class, carrying the link under "branch" and "branch_force_new_session" set to
     * true.
     */
    static public void openDeepLink(String deeplink) {
        if (sIntentUpdatable != null) {
            Intent intent = new Intent(ClawActivityCommon.mActivity, ClawActivityCommon.mActivity.getClass());
            intent.putExtra("branch", deeplink);
            intent.putExtra("branch_force_new_session",true);

            sIntentUpdatable.setNewIntent(intent);
        }
    }
}
