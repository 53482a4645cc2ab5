/*
 * Connects native game code to Google Play Billing. Static entry points called from native code
 * act on one lazily created InAppStore, which builds a BillingClient, connects it with a doubling
 * retry delay, and reports support to native code. Once setup succeeds, each store request runs as
 * a task on a queue that executes on the activity's UI thread, and each task must end by calling
 * callNext, either directly or from the billing callback that finishes its work (purchase update,
 * consume or acknowledge). Inventory and details queries block on latches in worker threads and
 * hand results to listeners posted to the main looper. A map keyed by purchase token holds
 * purchases awaiting consumption or acknowledgement; the purchase, restore, pending-check and
 * consume paths share it, and a single async flag lets only one tracked billing operation run at a
 * time.
 */
package com.norlania.inapp.google;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.Nornetia.Android.ClawActivityCommon;
import com.Nornetia.Android.ClawActivityCycleListener;
import com.Nornetia.Android.ClawActivityListener;
import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.norlania.inapp.google.util.IabException;
import com.norlania.inapp.google.util.IabResult;
import com.norlania.inapp.google.util.Inventory;
import com.norlania.inapp.google.util.Security;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;

/**
 * Bridge between the native in-app store and the Google Play Billing client.
 * Requests from native code are serialized through a queue run on the UI thread.
 */
public class InAppStore implements ClawActivityListener, ClawActivityCycleListener, PurchasesUpdatedListener, ConsumeResponseListener, AcknowledgePurchaseResponseListener {
    // Backoff bounds for reconnecting the billing client
    private static final long CHECK_BILLING_SUPPORT_START_MILLIS = 1000;
    /**
     * Retry waits double from the start value up to this cap: 1000, 2000, 4000, 8000, 16000,
     * 32000, 64000 ms, then 120000 ms, because doubling 64000 gives 128000, which exceeds the cap.
     */
    private static final long CHECK_BILLING_SUPPORT_MAX_MILLIS = 120000L;

    /**
     * Holds the code recorded by the last failed connection setup (2, 3, 5, 6 or 12, chosen per
     * response in onBillingSetupFinished), or 0 when there is none. GetBillingSupportError returns
     * it, and a nonzero value makes the next setup attempt discard the client and build a new one.
     */
    private int mBillingConnectionError = 0;
    /**
     * True only between a successful setup and a service disconnect. IsAvailable reads it, so the
     * purchase, query, restore, consume and check entry points ignore calls while it is false.
     */
    private boolean mIsInAppBillingSupported = false;
    // The billing client.
    private BillingClient mBillingClient = null;
    /**
     * Product id of the most recent PurchaseProduct request, stored when the task is queued rather
     * than when it runs. It names failure and cancel reports when a purchase result carries no
     * Purchase objects, and when onConsumeResponse finds no stored purchase.
     */
    private String mPurchaseId = null;
    /**
     * Set just before a subscription flow is launched. onPurchasesUpdated reads and clears it, and
     * product purchase tasks clear it before launching, so a non-null value names the subscription
     * whose flow is in progress.
     */
    private String mPurchaseSubscriptionId = null;

    /**
     * Serializes store requests, with the running task at its head. It stays disabled until
     * billing setup succeeds and is disabled again on a disconnect, so requests queued in the
     * meantime wait instead of failing.
     */
    public RunOnUiThreadQueue mCallQueue = new RunOnUiThreadQueue();

    // Do we need to query purchases as soon as we get the billing client connected?
    private boolean mQueryInventoryRequested = false;

    // Temporary collection of purchases that were updated on onPurchasesUpdated(), but not yet consumed or acknowledged
    private HashMap<String, Purchase> mUpdatedPurchasesList = new HashMap<String, Purchase>();

    // The item types we support
    static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Both type strings go straight to the billing queries as the product type, and they also
     * choose between the in-app and subscription purchase flows.
     */
    static final String ITEM_TYPE_SUBS = "subs";
    // Whether the client supports subscriptions
    private boolean mAreSubscriptionsSupported = false;
    /**
     * Kept static so the key given to CheckBillingSupport survives release(). onCreate, resume
     * reconnects and delayed retries reuse it.
     */
    private static String sPublicKey;

    // The public RSA key
    private String sSignatureBase64 = null;

    // Is setup done?
    private boolean mIsSetupDone = false;

    // [Synchronization] Are we currently in a potentially blocking async operation?
    private boolean mIsAsyncInProgress = false;
    /**
     * Guards mIsAsyncInProgress and mCurrentAsyncOperation. These are set and cleared from the UI
     * thread, from billing callbacks and from inventory worker threads.
     */
    private final Object mAsyncInProgressLock = new Object();

    // What operation is in progress?
    private String mCurrentAsyncOperation = "";

    /**
     * Starts at construction time, so the first setup attempt runs at once. After a disconnect it
     * is moved forward by the current wait.
     */
    private long mEarliestCheckBillingSupportTime = System.currentTimeMillis();
    /**
     * Current backoff wait. It doubles each time a delayed retry is scheduled and returns to the
     * start value after a successful setup.
     */
    private long mCheckBillingSupportWaitMillis = CHECK_BILLING_SUPPORT_START_MILLIS;
    /**
     * True while a sleeping retry thread exists, so schedule calls during the sleep do not start a
     * second thread. The setup attempt clears it when it begins.
     */
    private boolean mWaitingCheckBillingSupport = false;

    /**
     * Single instance created by getInstance and dropped by release. All static entry points act
     * on it.
     */
    private static InAppStore s_instance;

    /**
     * Lifecycle hooks other than resume have no work to do here; they are required by the listener
     * interfaces registered in getInstance.
     */
    @Override
    public void onActivityCreate() {
    }

    @Override
    public void onActivityStart() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** Called when application returns from background to the foreground */
    @Override
    public void onActivityRestart() {
    }

    /**
     * On returning to the foreground, a client that is not ready triggers a reconnect attempt and
     * asks for pending transactions to be checked once setup completes.
     */
    @Override
    public void onActivityResume() {
        logInfo("onActivityResume()");
        if (!mBillingClient.isReady()) {
            // Try to reconnect
            mQueryInventoryRequested = true;
            // Passes through the backoff scheduler, which either attempts setup now or leaves the
            // attempt to a single sleeping retry thread.
            ScheduleCheckBillingSupport(sPublicKey);
        }
    }

    /** Called when leaving the application */
    @Override
    public void onActivityPause() {
        logInfo("onActivityPause()");
    }

    @Override
    public void onActivityStop() {
    }


    @Override
    public void onActivityDestroy() {
    }

    /**
     * Receives the outcome of each billing flow launched by launchPurchaseFlow. OK, or
     * ITEM_ALREADY_OWNED with a purchase list, hands the purchases to processPurchases. Cancel and
     * error codes drop each listed purchase from the pending map and report it as canceled or
     * failed; when there is no list, the id of the requested flow is reported instead. Every
     * branch ends with callNext so the queue moves on.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult result, @Nullable List<Purchase> purchases) {
        // The purchase flow started from the queue ends here, so unbind the async operation
        if (mCurrentAsyncOperation == "launchPurchaseFlow") {
            flagEndAsync();
        }

        // A missing result still advances the queue, so the next request is not held up.
        if (result == null) {
            logError("onPurchasesUpdated: null BillingResult");
            mCallQueue.callNext();
            return;
        }
        // A flow that ends with no purchase list is reported under the id that launched it.
        String flowId = mPurchaseSubscriptionId != null ? mPurchaseSubscriptionId : mPurchaseId;
        // Cleared before branching, so a later product flow does not report under this
        // subscription id.
        mPurchaseSubscriptionId = null;
        int responseCode = result.getResponseCode();
        logDebug(" responseCode: " + responseCode);
        logDebug(" Debug message: " + result.getDebugMessage());
        // Example: buying an item the user already owns returns ITEM_ALREADY_OWNED with its
        // Purchase list, which is processed like a new purchase. The same code with a null list
        // falls through to the generic failure branch.
        if (responseCode == BillingClient.BillingResponseCode.OK || // Success
                (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED && purchases != null)) {
            processPurchases(purchases);
            mCallQueue.callNext();
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            logDebug("onPurchasesUpdated: User canceled the purchase");
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
                    removeUpdatedPurchaseWithToken(purchase.getPurchaseToken());
                    // Each purchase is reported under its first SKU with quantity 1.
                    // onCanceledPurchase routes it to the subscription or the product cancel
                    // callback.
                    onCanceledPurchase(purchase.getSkus().get(0), 1, accountIdentifiers.getObfuscatedProfileId(), accountIdentifiers.getObfuscatedAccountId());
                }
            } else {
                // With no Purchase objects, the id of the requested flow is reported, with empty
                // account identifiers.
                onCanceledPurchase(flowId, 1, "", "");
            }
            mCallQueue.callNext();
        }
        else if (responseCode == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
            logError("onPurchasesUpdated: Developer error means that Google Play " +
                    "does not recognize the configuration. If you are just getting started, " +
                    "make sure you have configured the application correctly in the " +
                    "Google Play Console. The product ID must match and the APK you " +
                    "are using must be signed with release keys."
            );
            // Listed purchases are removed from the pending map so a later consume request cannot
            // find them, then each is reported as failed.
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
                    removeUpdatedPurchaseWithToken(purchase.getPurchaseToken());
                    onFailedPurchase(purchase.getSkus().get(0), 1, accountIdentifiers.getObfuscatedProfileId(), accountIdentifiers.getObfuscatedAccountId());
                }
            } else {
                onFailedPurchase(flowId, 1, "", "");
            }
            mCallQueue.callNext();
        } else {
            // Any other response code, for example SERVICE_UNAVAILABLE, is handled like a
            // developer error: listed purchases are removed and reported as failed.
            logError("onPurchasesUpdated: Error code:" + responseCode);
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
                    removeUpdatedPurchaseWithToken(purchase.getPurchaseToken());
                    onFailedPurchase(purchase.getSkus().get(0), 1, accountIdentifiers.getObfuscatedProfileId(), accountIdentifiers.getObfuscatedAccountId());
                }
            } else {
                onFailedPurchase(flowId, 1, "", "");
            }
            mCallQueue.callNext();
        }
    }

    /**
     * Creates the singleton on first use. onCreate starts a setup attempt when a public key is
     * already known, and registering with ClawActivityCommon delivers activity and lifecycle
     * events to the instance.
     */
    public static InAppStore getInstance() {
        if(s_instance == null) {
            logInfo("getInstance() - creating instance");
            s_instance = new InAppStore();
            s_instance.onCreate();
            ClawActivityCommon.AddListener(s_instance);
            ClawActivityCommon.AddCycleListener(s_instance);
        }
        return s_instance;
    }

    /**
     * Ends the billing connection and unregisters the instance. A later getInstance builds a fresh
     * one that reuses the static public key.
     */
    public static void release() {
        logInfo("release()");
        if(s_instance != null) {
            s_instance.onDestroy();
            ClawActivityCommon.RemoveListener(s_instance);
            ClawActivityCommon.RemoveCycleListener(s_instance);
            s_instance = null;
        }
    }

    /**
     * Only makes sure the instance exists. Setup actually starts once a public key is known,
     * through onCreate or CheckBillingSupport.
     */
    public static void initBilling()
    {
        logInfo("initBilling()");
        // getInstance() will create instance if needed
        getInstance();
    }

    /**
     * Checks the instance without creating it, so a query before any setup returns false instead
     * of starting billing.
     */
    public static boolean IsAvailable() {
        if(s_instance != null) {
            return getInstance().mIsInAppBillingSupported;
        }
        return false;
    }

    // Checks that billing is supported, and if so, sets up the service.
    public static void CheckBillingSupport(String publicKey) {
        logDebug("CheckBillingSupport(): " + publicKey);
        // Stored before the availability check, so onCreate, resume reconnects and later retries
        // all use this key.
        sPublicKey = publicKey;
        if (!IsAvailable()) {
            // If no instance existed, getInstance has already made a setup attempt through
            // onCreate with this key. This second attempt connects only if the client is still
            // DISCONNECTED.
            getInstance().ScheduleCheckBillingSupport(publicKey);
        }
    }

    /**
     * Returns 0 while no setup failure is recorded. It creates the instance if needed.
     */
    public static int GetBillingSupportError() {
        logDebug("GetBillingSupportError()");
        return getInstance().mBillingConnectionError;
    }

    public static void CheckPendingTransactions()
    {
        logDebug("CheckPendingTransactions()");
        // As with the other request entry points, the call is dropped when billing is unavailable,
        // and native code receives no callback for it.
        if (IsAvailable()) {
            getInstance().CheckPendingTransactionsImpl();
        }
    }

    public static void CheckSubscription(String subscriptionId)
    {
        logDebug("CheckSubscription() " + subscriptionId);
        if(IsAvailable()) {
            getInstance().CheckSubscriptionImpl(subscriptionId);
        }
    }

    /**
     * When billing is unavailable, nothing is queued and no purchase callback reaches native code
     * for this request.
     */
    public static void PurchaseProduct(String productId, int quantity, String obfuscatedProfileId, String obfuscatedAccountId)
    {
        logInfo("PurchaseProduct(): " + productId + " quantity: " + quantity);
        if (IsAvailable()) {
            getInstance().PurchaseProductImpl(productId, quantity, obfuscatedProfileId, obfuscatedAccountId);
        }
    }

    public static void PurchaseSubscription(String subscriptionId)
    {
        logInfo("PurchaseSubscription(): " + subscriptionId);
        // Goes through a pre-purchase ownership check before any flow is launched.
        if (IsAvailable()) {
            getInstance().PurchaseSubscriptionImpl(subscriptionId);
        }
    }

    public static void RestorePurchases() {
        logInfo("RestorePurchases()");
        if (IsAvailable()) {
            // The restored items come back through the pending, delayed and restore callbacks, not
            // as a return value.
            getInstance().restorePurchases();
        }
    }

    public static void QueryProducts(String[] products) {
        logInfo("QueryProducts()");
        if (IsAvailable()) {
            // Results arrive later through the Begin, Entry and End native callbacks.
            getInstance().queryProducts(products);
        }
    }

    public static void ConsumeProduct(String productId, String purchaseToken, String orderId) {
        logInfo("ConsumeProduct(): productId = " + productId + ", token = " + purchaseToken + ", orderId = " + orderId);
        if(IsAvailable()) {
            // Works only for purchases stored in the pending map under this token, such as
            // consumables announced by the pending-check or restore paths.
            getInstance().consumeProduct(productId, purchaseToken, orderId);
        }
    }

    /**
     * Queries the inventory. This will query all owned items from the server, as well as
     * information on additional products, if specified.
     *
     * @param querySkuDetails if true, SKU details (price, description, etc) will be queried as well
     *     as purchase information.
     * @param moreSkus additional SKUs for which to query information. Ignored if null or if querySkuDetails is false.
     * @return The inventory.
     * @throws IabException if a problem occurs while refreshing the inventory.
     */
    public Inventory queryInventoryItem(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        // Blocks until the purchase and details queries answer, which is why the async wrappers
        // run it on a worker thread.
        return queryInventory(ITEM_TYPE_INAPP, querySkuDetails, moreSkus);
    }

    /**
     * Queries the subscriptions. This will query all owned subscriptions from the server, as well as
     * information on additional products, if specified. Returns an empty inventory if subscriptions
     * are not supported.
     *
     * @param querySkuDetails if true, SKU details (price, description, etc) will be queried as well
     *     as purchase information.
     * @param moreSkus additional SKUs for which to query information. Ignored if null or if querySkuDetails is false.
     * @return The inventory.
     * @throws IabException if a problem occurs while refreshing the inventory.
     */
    public Inventory queryInventorySubs(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        // Without subscription support an empty inventory is returned, so callers see no owned
        // subscriptions instead of an error.
        if (mAreSubscriptionsSupported) {
            return queryInventory(ITEM_TYPE_SUBS, querySkuDetails, moreSkus);
        }
        return new Inventory();
    }


    /**
     * Asynchronous wrapper for inventory query. This will perform an inventory
     * query as described in {@link #queryInventory}, but will do so asynchronously
     * and call back the specified listener upon completion. This method is safe to
     * call from a UI thread.
     *
     * @param listener The listener to notify when the refresh operation completes.
     */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        queryInventoryAsync(true, null, listener);
    }

    /**
     * Asynchronous wrapper for inventory query. This will perform an inventory
     * query as described in {@link #queryInventory}, but will do so asynchronously
     * and call back the specified listener upon completion. This method is safe to
     * call from a UI thread.
     *
     * @param querySkuDetails as in {@link #queryInventory}
     * @param listener The listener to notify when the refresh operation completes.
     */
    public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        queryInventoryAsync(querySkuDetails, null, listener);
    }

    /**
     * Asynchronous wrapper for inventory query. This will perform an inventory
     * query as described in {@link #queryInventory}, but will do so asynchronously
     * and call back the specified listener upon completion. This method is safe to
     * call from a UI thread.
     *
     * @param querySkuDetails as in {@link #queryInventory}
     * @param moreSkus as in {@link #queryInventory}
     * @param listener The listener to notify when the refresh operation completes.
     */
    public void queryInventoryAsync(final boolean querySkuDetails,
            final List<String> moreSkus, final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Created on the calling thread but bound to the main looper, so the listener runs on the
        // main thread whichever thread calls this.
        final Handler handler = new Handler(Looper.getMainLooper());
        try {
            // When setup is not done, the request gives up and advances the queue. The listener is
            // not called on this path, so callers cannot rely on it to advance the queue.
            checkSetupDone("queryInventory");
        } catch(IllegalStateException e) {
            mCallQueue.callNext();
            return;
        }
        // Throws to the caller if another tracked operation is running. Once the query ends, the
        // worker thread below clears the flag.
        flagStartAsync("refresh inventory");
        (new Thread(new Runnable() {
            public void run() {
                // Starts as success. An IabException from the query replaces it and leaves the
                // inventory null, so listeners must check the result before using the inventory.
                IabResult result = new IabResult(BillingClient.BillingResponseCode.OK, "Inventory refresh successful.");
                Inventory inv = null;
                try {
                    inv = queryInventoryItem(querySkuDetails, moreSkus);
                }
                catch (IabException ex) {
                    result = ex.getResult();
                }
                // Cleared before the result is posted, so the listener can start another tracked
                // operation, such as a purchase flow, without an in-progress conflict.
                flagEndAsync();
                if (listener != null) {
                    final IabResult result_f = result;
                    final Inventory inv_f = inv;
                    handler.post(new Runnable() {
                        public void run() {
                            listener.onQueryInventoryFinished(result_f, inv_f);
                        }
                    });
                }
            }
        })).start();
    }

    public void querySubscriptionAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        querySubscriptionAsync(true, null, listener);
    }

    public void querySubscriptionAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        querySubscriptionAsync(querySkuDetails, null, listener);
    }

    /**
     * Works like queryInventoryAsync but queries subscriptions, under the same operation name.
     * When subscriptions are unsupported, it delivers a successful result with an empty inventory.
     */
    public void querySubscriptionAsync(final boolean querySkuDetails,
            final List<String> moreSkus, final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        final Handler handler = new Handler(Looper.getMainLooper());
        try {
            checkSetupDone("querySubscription");
        } catch(IllegalStateException e) {
            mCallQueue.callNext();
            return;
        }
        flagStartAsync("refresh inventory");
        (new Thread(new Runnable() {
            public void run() {
                IabResult result = new IabResult(BillingClient.BillingResponseCode.OK, "Inventory refresh successful.");
                Inventory inv = null;
                try {
                    inv = queryInventorySubs(querySkuDetails, moreSkus);
                }
                catch (IabException ex) {
                    result = ex.getResult();
                }
                flagEndAsync();
                if (listener != null) {
                    final IabResult result_f = result;
                    final Inventory inv_f = inv;
                    handler.post(new Runnable() {
                        public void run() {
                            listener.onQueryInventoryFinished(result_f, inv_f);
                        }
                    });
                }
            }
        })).start();
    }



    /**
     * Callback that notifies when a query inventory operation finishes.
     */
    public interface QueryInventoryFinishedListener {
        /**
         * Called to notify that an inventory query operation completed.
         *
         * @param result The result of the operation.
         * @param inv The inventory.
         */
        public void onQueryInventoryFinished(IabResult result, Inventory inv);
    }


    /**
     * Runs from getInstance. With no key yet, setup waits until CheckBillingSupport supplies one.
     */
    public void onCreate() {
        logInfo("onCreate()");
        if (sPublicKey != null) {
            ScheduleCheckBillingSupport(sPublicKey);
        }
    }

    /**
     * Closes the client's connection; release() calls this before dropping the singleton.
     */
    public void onDestroy() {
        logInfo("Destroying billing client.");
        mBillingClient.endConnection();
    }

    /**** Debug methods ****/

    private static void logDebug(String message)
    {
    }

    /**
     * Debug and info messages are discarded. Only warnings and errors reach the Android log, under
     * the InAppStore tag.
     */
    private static void logInfo(String message) {
    }

    private static void logWarn(String message) {
        Log.w("InAppStore", message);
    }

    private static void logError(String message) {
        Log.e("InAppStore", message);
    }

    /**
         * Exception thrown when an asynchronous operation is started while another one
         * has not yet completed.
         */
        public static class IabAsyncInProgressException extends Exception {
            /**
             * Thrown by flagStartAsync. Each caller catches it, reports a failure where a product
             * is involved, and advances the queue.
             */
            public IabAsyncInProgressException(String message) {
                super(message);
            }
        }

        /**
         * Marks the start of an asynchronous operation. Throws an exception if an asynchronous operation started
         * previously has not yet completed.
         *
         * @param operationName A description of the operation that is starting (used for logging).
         */
        private void flagStartAsync(String operationName) throws IabAsyncInProgressException {
            // The check and the set happen under one lock, so two threads cannot both pass the
            // check and start operations together.
            synchronized (mAsyncInProgressLock) {
                if (mIsAsyncInProgress) {
                    throw new IabAsyncInProgressException("Can't start async operation (" +
                            operationName + ") because another async operation (" +
                            mCurrentAsyncOperation + ") is in progress.");
                }
                // The stored name appears in the error message of the next conflicting start, and
                // onPurchasesUpdated reads it.
                mCurrentAsyncOperation = operationName;
                mIsAsyncInProgress = true;
                logDebug("Starting async operation: " + operationName);
            }
        }

        /** end async operation synchronization. */
        private void flagEndAsync() {
            // Clears the flag whichever operation set it, without checking the name.
            synchronized (mAsyncInProgressLock) {
                logDebug("Ending async operation: " + mCurrentAsyncOperation);
                mCurrentAsyncOperation = "";
                mIsAsyncInProgress = false;
            }
        }

        /**
         * Stores every purchase in the pending map first, keyed by token, so the consume and
         * acknowledge callbacks can find it. It then verifies each signature with the key from
         * setup and sends purchased items to handlePurchasedTransaction and pending items to
         * handleDelayedTransaction. Purchases with missing data, a bad signature or any other
         * state are reported as failed but stay in the map.
         */
        private void processPurchases(List<Purchase> purchases) {
            // Update our temporary collection of purchases (to be consumed or acknowledged)
            for(Purchase purchase : purchases) {
                mUpdatedPurchasesList.put(purchase.getPurchaseToken(), purchase);
            }

            for (Purchase purchase : purchases) {
                String jsonData = purchase.getOriginalJson();
                String signature = purchase.getSignature();
                AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
                // The first SKU identifies the product in every report, with quantity fixed at 1.
                String productId = (String)purchase.getSkus().get(0);
                if (jsonData == null || signature == null) {
                    logError("BUG: either purchaseData or dataSignature is null" +
                            "for purchase: " + (String)purchase.getSkus().get(0));
                    onFailedPurchase(productId, 1, accountIdentifiers.getObfuscatedProfileId(), accountIdentifiers.getObfuscatedAccountId());
                    continue;
                }
                logDebug("Purchase data: " + jsonData);
                logDebug("Data signature: " + signature);
                // The key was set during setup, so verification depends on CheckBillingSupport
                // having supplied it.
                boolean goodSignature = Security.verifyPurchase(sSignatureBase64, jsonData, signature);
                if (!goodSignature) {
                    logError("Purchase signature verification FAILED for product: " + productId);
                    onFailedPurchase(productId, 1, accountIdentifiers.getObfuscatedProfileId(), accountIdentifiers.getObfuscatedAccountId());
                    continue; // on error, try next purchase
                }
                logDebug("Purchase signature successfully verified.");
                // Only PURCHASED and PENDING are handled; any other state is treated as a failure.
                if (Purchase.PurchaseState.PURCHASED == purchase.getPurchaseState()) {
                    handlePurchasedTransaction(purchase);
                } else if (Purchase.PurchaseState.PENDING == purchase.getPurchaseState()) {
                    handleDelayedTransaction(purchase);
                }
                else {
                    logError("processPurchases: Error - Purchase " + productId + "in unspecified state. JSON: " + purchase.getOriginalJson());
                    onFailedPurchase(productId, 1, accountIdentifiers.getObfuscatedProfileId(), accountIdentifiers.getObfuscatedAccountId());
                }
            }
        }

        /**
         * Chooses how to finish a purchased item by asking native code about its id:
         * non-consumable first, then subscription, otherwise consume. Each path advances the
         * queue, either directly on failure or from the acknowledge or consume callback.
         */
        private void handlePurchasedTransaction(final Purchase purchase) {
            final String productId = purchase.getSkus().get(0);

            final AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
            final String obfuscatedProfileId = accountIdentifiers.getObfuscatedProfileId();
            final String obfuscatedAccountId = accountIdentifiers.getObfuscatedAccountId();

            // Non-consumables are reported complete at once and removed from the pending map. They
            // are acknowledged, not consumed; acknowledging advances the queue.
            if(InAppStore.nativeIsNonConsumable(productId)) {
                removeUpdatedPurchaseWithToken(purchase.getPurchaseToken());
                // Reported complete before acknowledgement, so native code is told even if
                // acknowledging later fails.
                nativeOnPurchaseComplete(productId, 1, purchase.getPurchaseToken(), purchase.getOrderId(), obfuscatedProfileId, obfuscatedAccountId);
                acknowledgePurchase(purchase);
                return;
            }

            // Subscriptions are reported as bought and stay in the pending map. They are
            // acknowledged, not consumed.
            if (InAppStore.nativeIsSubscription(productId)) {
                // Unlike the non-consumable path, the purchase stays in the pending map after it
                // is reported.
                nativeOnSubscriptionBought(productId, purchase.getPurchaseToken());
                acknowledgePurchase(purchase);
                return;
            }

            // No subscription or non-consumable purchase, let's consume it
            try {
                logDebug("Starting consumption.");
                String token = purchase.getPurchaseToken();
                // Without a token nothing can be consumed, so the failure is reported and the
                // queue advanced here, since no consume callback will come.
                if (token == null || token.equals("")) {
                    logError("Can't consume " + productId + ". No token.");
                    onFailedPurchase(productId, 1, obfuscatedProfileId, obfuscatedAccountId);
                    mCallQueue.callNext();
                    return;
                }
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                // Marked before the call. onConsumeResponse clears the flag and advances the
                // queue.
                flagStartAsync("consume");
                mBillingClient.consumeAsync(consumeParams, this);
            }
            catch(IabAsyncInProgressException e) {
                logError("Another async operation in progress.");
                onFailedPurchase(productId, 1, obfuscatedProfileId, obfuscatedAccountId);
                flagEndAsync();
                mCallQueue.callNext();
            }
        }

        /**
         * Only reports a pending purchase to native code. The purchase stays in the pending map
         * and the caller advances the queue.
         */
        private void handleDelayedTransaction(final Purchase purchase) {
                AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
                String obfuscatedProfileId = accountIdentifiers.getObfuscatedProfileId();
                String obfuscatedAccountId = accountIdentifiers.getObfuscatedAccountId();
                nativeOnPurchaseDelayed((String)purchase.getSkus().get(0), 1, purchase.getPurchaseToken(), obfuscatedProfileId, obfuscatedAccountId);
        }

    /**
     * Finishes a consume started by handlePurchasedTransaction. The token is looked up in the
     * pending map, and the purchase's state and the response code choose the native report.
     * Outcomes that settle the purchase remove it from the map, while a still-pending failure or
     * an unknown state leaves it there. The queue advances once at the end, or in the early
     * return.
     */
    @Override
    public void onConsumeResponse(@NonNull BillingResult result, @NonNull String purchaseToken) {
        flagEndAsync();
        Purchase purchase = getUpdatedPurchaseWithToken(purchaseToken);
        if (purchase == null) {
            logError("Can't consume purchase. Didn't find any purchase with token: " + purchaseToken);
            // With no stored purchase the token names no product, so the failure is reported under
            // the last requested product id, with empty account ids.
            nativeOnPurchaseFail(mPurchaseId, 1, "", "");
            mCallQueue.callNext();
            return;
        }
        final String sku = purchase.getSkus().get(0);
        final String orderId = purchase.getOrderId();
        final String developerPayload = purchase.getDeveloperPayload();
        final AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
        int responseCode = result.getResponseCode();

        // Example: a purchased consumable consumed with OK is removed and reported complete with
        // its token and order id. USER_CANCELED reports a cancel, and ITEM_NOT_OWNED or any other
        // code reports a failure.
        if(Purchase.PurchaseState.PURCHASED == purchase.getPurchaseState()) {
            if(responseCode == BillingClient.BillingResponseCode.OK) {
                logDebug("Successfully consumed purchase: " + sku);
                removeUpdatedPurchaseWithToken(purchaseToken);
                nativeOnPurchaseComplete(sku, 1, purchaseToken, orderId, accountIdentifiers.getObfuscatedProfileId(), accountIdentifiers.getObfuscatedAccountId());
            }
            else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                logDebug("Consumption canceled: " + result.getDebugMessage());
                removeUpdatedPurchaseWithToken(purchaseToken);
                nativeOnPurchaseCancel(sku, 1, accountIdentifiers.getObfuscatedProfileId(), accountIdentifiers.getObfuscatedAccountId());
            }
            else if (responseCode == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
                logError("Consumption failure. Item not owned: " + result.getDebugMessage());
                removeUpdatedPurchaseWithToken(purchaseToken);
                nativeOnPurchaseFail(sku, 1, accountIdentifiers.getObfuscatedProfileId(), accountIdentifiers.getObfuscatedAccountId());
            }
            else {
                logError("Error consuming purchase: " + sku + ". " + result.getDebugMessage());
                removeUpdatedPurchaseWithToken(purchaseToken);
                nativeOnPurchaseFail(sku, 1, accountIdentifiers.getObfuscatedProfileId(), accountIdentifiers.getObfuscatedAccountId());
            }
        }
        else if(Purchase.PurchaseState.PENDING == purchase.getPurchaseState()) {
            // A pending purchase can still be consumed: OK completes it and ITEM_NOT_OWNED fails
            // it, and both remove it from the map.
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                logDebug("Successfully consumed purchase: " + sku);
                removeUpdatedPurchaseWithToken(purchaseToken);
                nativeOnPurchaseComplete(sku, 1, purchaseToken, orderId, accountIdentifiers.getObfuscatedProfileId(), accountIdentifiers.getObfuscatedAccountId());
            }
            else if (responseCode == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
                logError("Consumption failure. Item not owned: " + result.getDebugMessage());
                removeUpdatedPurchaseWithToken(purchaseToken);
                nativeOnPurchaseFail(sku, 1, accountIdentifiers.getObfuscatedProfileId(), accountIdentifiers.getObfuscatedAccountId());
            }
            else {
                logError("Consumption failure. Item still pending: " + sku + ". " + result.getDebugMessage());
                // Stays in the map and is reported as delayed again, so a later consume request
                // with the same token can still find it.
                nativeOnPurchaseDelayed(sku, 1, purchaseToken, accountIdentifiers.getObfuscatedProfileId(), accountIdentifiers.getObfuscatedAccountId());
            }
        }
        else {
            logError("onConsumeResponse: Error - Consume " + sku + "in unspecified state. JSON: " + purchase.getOriginalJson());
            // Unlike the other branches, this goes through onFailedPurchase, so a subscription id
            // gets the subscription failure callback.
            onFailedPurchase(sku, 1, accountIdentifiers.getObfuscatedProfileId(), accountIdentifiers.getObfuscatedAccountId());
        }
        mCallQueue.callNext();
    }

    /**
     * Scans the map values and compares tokens. It returns null when none matches, which callers
     * treat as a failure.
     */
    private Purchase getUpdatedPurchaseWithToken(String purchaseToken) {
        Purchase purchaseFound = null;
        for (Purchase purchase : mUpdatedPurchasesList.values()) {
            if(purchase.getPurchaseToken().equals(purchaseToken)) {
                purchaseFound = purchase;
                break;
            }
        }
        return purchaseFound;
    }

    /**
     * The map is keyed by token, so this is a direct removal. The result tells whether anything
     * was stored, but callers ignore it.
     */
    private boolean removeUpdatedPurchaseWithToken(String purchaseToken) {
        Purchase purchase = mUpdatedPurchasesList.remove(purchaseToken);
        return purchase != null;
    }

    /**
     * Queues a task that reads owned in-app purchases without details and sorts them. Pending ones
     * go through processPurchases again. Purchased consumables are stored in the pending map and
     * announced to native code with their token, so it can ask for consumption. Purchased
     * non-consumables are left alone.
     */
    private void CheckPendingTransactionsImpl()
    {
            logDebug("CheckPendingTransactionsImpl()");
            final QueryInventoryFinishedListener mPendingPurchasesListener = new QueryInventoryFinishedListener() {
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    logDebug("Query inventory finished (pending purchases).");

                    // Is it a failure?
                    if (result.isFailure()) {
                        logError("Failed to query inventory: " + result);
                        mCallQueue.callNext();
                        return;
                    }
                    logDebug("Query inventory was successful.");
                    // Pending purchases are processed again; owned consumables are reported to native code
                    List<Purchase> pendingPurchases = new ArrayList<Purchase>();
                    // queryPurchases keeps only PURCHASED and PENDING items, so the else branch
                    // sees only purchased ones.
                    for (Purchase purchase: inventory.getAllPurchases()) {
                        String productId = purchase.getSkus().get(0);
                        if(purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                            pendingPurchases.add(purchase);
                        }
                        else if(!InAppStore.nativeIsNonConsumable(productId)) {
                            final AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
                            final String obfuscatedProfileId = accountIdentifiers.getObfuscatedProfileId();
                            final String obfuscatedAccountId = accountIdentifiers.getObfuscatedAccountId();
                            // Keep it in mUpdatedPurchasesList so it can be consumed later
                            mUpdatedPurchasesList.put(purchase.getPurchaseToken(), purchase);
                            InAppStore.nativeOnPurchasePending(productId, 1, purchase.getPurchaseToken(), purchase.getOrderId(), obfuscatedProfileId, obfuscatedAccountId);
                        }
                    }
                    // processPurchases gets only pending purchases here, so it reports them as
                    // delayed and does not advance the queue; the call after it does.
                    if (!pendingPurchases.isEmpty()) {
                        processPurchases(pendingPurchases);
                    }
                    mCallQueue.callNext();
                }
            };

            // Check for items not consumed
            mCallQueue.enqueue(new Runnable() {
                @Override
                public void run() {
                    // If the client dropped, the request is remembered so that successful setup
                    // queues this check again, and the queue moves on.
                    if (!mBillingClient.isReady()) {
                        logDebug("BillingClient is NOT ready.");
                        mQueryInventoryRequested = true;
                        mCallQueue.callNext();
                    } else {
                        logDebug("Billing service is valid.");
                        // Cleared here so that a later setup does not repeat a check that is about
                        // to run.
                        mQueryInventoryRequested = false;
                        try {
                            queryInventoryAsync(false, mPendingPurchasesListener);
                        } catch (IabAsyncInProgressException e) {
                            logError("Another queryInventoryAsync in progress.");
                            mCallQueue.callNext();
                        }
                    }
                }

                public String toString() {
                    return "CheckPendingTransactionsImpl()";
                }
            });
    }

    /**
     * Builds the billing client if needed and starts its connection. On success the callback marks
     * setup done, reports support, records subscription support, queues a requested pending check
     * and enables the queue. A disconnect after setup undoes this and schedules a delayed retry.
     * The method, the connection callbacks and the scheduler all lock the instance, so these state
     * changes do not interleave.
     */
    private synchronized void CheckBillingSupportImpl(final String publicKey) {
        // Make sure to check support for subscriptions
        logDebug("CheckBillingSupportImpl(): " + publicKey);
        // Cleared at entry so that the scheduler can arrange another attempt once this one is
        // under way.
        mWaitingCheckBillingSupport = false;
        // An established setup is left untouched.
        if (mIsSetupDone) {
            logDebug("Billing is already set up.");
            return;
        }
        try {
            // A recorded failure discards the old client, so the next step builds a new one and
            // resets the error to 0.
            if (mBillingConnectionError != 0) {
                mBillingClient = null;
            }
            if (mBillingClient == null) {
                mBillingConnectionError = 0;
                mBillingClient = BillingClient.newBuilder(ClawActivityCommon.mActivity)
                        .setListener(this)
                        .enablePendingPurchases()
                        .build();
            }

            // The signature key is refreshed on every attempt, so a new key from
            // CheckBillingSupport takes effect at the next setup.
            sSignatureBase64 = publicKey;

            // Only a DISCONNECTED client is connected. Any other state, such as a connection
            // already in progress, is left alone and only logged.
            if (mBillingClient.getConnectionState() == BillingClient.ConnectionState.DISCONNECTED) {
                // Connection is disconnected, let's open it
                mBillingClient.startConnection(new BillingClientStateListener() {
                    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                        synchronized (InAppStore.this) {
                            // Ignores a second setup callback once setup has succeeded.
                            if (mIsSetupDone) {
                                return;
                            }

                            logDebug("Billing service connected.");
                            // Listed response codes become the recorded error. Any other code, OK
                            // included, leaves it at 0 and setup proceeds.
                            switch (billingResult.getResponseCode()) {
                                case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                                    mBillingConnectionError = 2;
                                    break;
                                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                                    mBillingConnectionError = 3;
                                    break;
                                case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                                    mBillingConnectionError = 5;
                                    break;
                                case BillingClient.BillingResponseCode.ERROR:
                                    mBillingConnectionError = 6;
                                    break;
                                case 12:
                                    mBillingConnectionError = 12;
                                    break;
                                default:
                                    break;
                            }
                            // A failure reports no support and schedules no retry, so the next
                            // attempt comes from a resume or another CheckBillingSupport call.
                            if (mBillingConnectionError != 0) {
                                nativeOnPurchaseSupport(false);
                                return;
                            }

                            mIsSetupDone = true;
                            mIsInAppBillingSupported = true;
                            nativeOnPurchaseSupport(mIsInAppBillingSupported);

                            // Are subscriptions supported?
                            BillingResult billingResponse = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
                            if (billingResponse.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                mAreSubscriptionsSupported = true;
                            } else {
                                mAreSubscriptionsSupported = false;
                                logDebug("Subscriptions NOT AVAILABLE. Response: " + billingResponse.getDebugMessage());
                            }

                            if (mQueryInventoryRequested) {
                                mQueryInventoryRequested = false;
                                // The requested check is queued before the queue is enabled.
                                // Enabling then starts whichever task is at the head.
                                CheckPendingTransactionsImpl();
                            }

                            mCallQueue.setEnabled(true);
                            // The backoff restarts from 1000 ms after a successful connection.
                            mCheckBillingSupportWaitMillis = CHECK_BILLING_SUPPORT_START_MILLIS;
                        }
                    }

                    public void onBillingServiceDisconnected() {
                        synchronized (InAppStore.this) {
                            // A disconnect before setup finished is ignored here.
                            if (!mIsSetupDone) {
                                return;
                            }

                            mIsSetupDone = false;
                            mIsInAppBillingSupported = false;
                            nativeOnPurchaseSupport(mIsInAppBillingSupported);
                            // Disabling holds queued requests. callNext does nothing meanwhile,
                            // and re-enabling runs the head task again.
                            mCallQueue.setEnabled(false);
                            // Example: with the wait at 1000 ms, a retry is allowed 1000 ms from
                            // now. The scheduler then starts a sleeper thread and doubles the wait
                            // to 2000 ms for the next disconnect.
                            mEarliestCheckBillingSupportTime = System.currentTimeMillis() + mCheckBillingSupportWaitMillis;
                            ScheduleCheckBillingSupport(publicKey);
                        }
                    }
                });
            } else {
                logDebug("Billing is already set up or client in wrong state.");
            }
        } catch(Exception e) {
            logError("Error while initializing billing: " + e.getMessage());
        }
    }

    /**
     * Runs a setup attempt at once when the backoff time has passed. Otherwise it starts one
     * thread that sleeps until then, and doubles the wait up to the cap. The waiting flag keeps
     * calls made during the sleep from adding more threads.
     */
    private synchronized void ScheduleCheckBillingSupport(final String publicKey) {
        logDebug("ScheduleCheckBillingSupport(): " + publicKey);
        if(mWaitingCheckBillingSupport) {
            return;
        }
        if(System.currentTimeMillis() >= mEarliestCheckBillingSupportTime) {
            CheckBillingSupportImpl(publicKey);
        }
        else {
            mWaitingCheckBillingSupport = true;
            new Thread() {
                public void run() {
                    long waitMillis;
                    synchronized (InAppStore.this) {
                        // Read under the instance lock because a disconnect can move the time. A
                        // remaining time that has already passed becomes 0.
                        waitMillis = Math.max(0, mEarliestCheckBillingSupportTime - System.currentTimeMillis());
                    }
                    try {
                        Thread.sleep(waitMillis);
                    }
                    catch (InterruptedException ie) {
                        // Interrupted, let's schedule again
                        mWaitingCheckBillingSupport = false;
                        ScheduleCheckBillingSupport(publicKey);
                        return;
                    }
                    // The attempt clears the waiting flag itself, so later schedule calls work
                    // again.
                    CheckBillingSupportImpl(publicKey);
                }
            }.start();
            // Example: 64000 doubled is 128000, which is capped to 120000. Later retries keep that
            // wait until a successful setup resets it.
            mCheckBillingSupportWaitMillis = Math.min(2 * mCheckBillingSupportWaitMillis, CHECK_BILLING_SUPPORT_MAX_MILLIS);
        }
    }

    /**
     * Queues a subscription inventory query and reports whether the given id is owned, with its
     * token or null. A failed query reports nothing and only advances the queue.
     */
    private void CheckSubscriptionImpl(final String subscriptionId)
    {
            logDebug("CheckSubscriptionImpl()");
            mCallQueue.enqueue(new Runnable() {
                @Override
                public void run() {
                    final QueryInventoryFinishedListener mGotInventoryListener = new QueryInventoryFinishedListener() {
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                            logDebug("Query subscription finished.");
                            if (result.isFailure()) {
                                logError("Failed to query subscription: " + result);
                                mCallQueue.callNext();
                                return;
                            }
                            logDebug("Query subscription was successful.");
                            Purchase purchase = inventory.getPurchase(subscriptionId);
                            logDebug(subscriptionId + " subscription status: " + (purchase != null));
                            String token = purchase == null ? null : purchase.getPurchaseToken();
                            nativeOnSubscriptionStatus(subscriptionId, purchase != null, token);
                            mCallQueue.callNext();
                        }
                    };

                    try {
                        querySubscriptionAsync(mGotInventoryListener);
                    } catch (IabAsyncInProgressException e) {
                        logError("Another querySubscriptionAsync in progress.");
                        mCallQueue.callNext();
                    }
                }

                public String toString() {
                    return "CheckSubscriptionImpl()";
                }
            });
    }

    /**
     * mPurchaseId is set when the request is queued, so with several purchases queued it holds the
     * last one queued, not the one running.
     */
    private void PurchaseProductImpl(final String productId, final int quantity, final String obfuscatedProfileId, final String obfuscatedAccountId) {
        logInfo("PurchaseProductImpl(): " + productId + " quantity: " + quantity);
        mPurchaseId = productId;
        mCallQueue.enqueue(new Runnable() {
            public String toString() {
                return "PurchaseProductImpl(): " + productId + " quantity: " + quantity + " profile_id: " + obfuscatedProfileId + " account_id: " + obfuscatedAccountId;
            }

            @Override
            public void run() {
                // Clears any subscription id so that a list-less result of this flow is reported
                // under mPurchaseId.
                mPurchaseSubscriptionId = null;
                try {
                    launchPurchaseFlow(ClawActivityCommon.mActivity, productId, obfuscatedProfileId, obfuscatedAccountId);
                } catch (IabAsyncInProgressException e) {
                    // The flow did not start, so no purchase update will arrive. The failure is
                    // reported and the queue advanced here.
                    logError("Another launchPurchaseFlow in progress.");
                    onFailedPurchase(productId, 1, obfuscatedProfileId, obfuscatedAccountId);
                    mCallQueue.callNext();
                }
            }
        });
    }

    /**
     * Overloads without account ids pass empty strings, which launchPurchaseFlow then leaves unset
     * on the flow.
     */
    private void launchPurchaseFlow(AppCompatActivity act, String purchaseId) throws IabAsyncInProgressException {
        launchPurchaseFlow(act, purchaseId, "", "");
    }

    private void launchPurchaseFlow(AppCompatActivity act, String purchaseId, String obfuscatedProfileId, String obfuscatedAccountId) throws IabAsyncInProgressException {
        launchPurchaseFlow(act, purchaseId, ITEM_TYPE_INAPP, obfuscatedProfileId, obfuscatedAccountId);
    }

    private void launchSubscriptionPurchaseFlow(AppCompatActivity act, String purchaseSubscriptionId) throws IabAsyncInProgressException {
        launchSubscriptionPurchaseFlow(act, purchaseSubscriptionId, "", "");
    }

    private void launchSubscriptionPurchaseFlow(AppCompatActivity act, String purchaseSubscriptionId, String obfuscatedProfileId, String obfuscatedAccountId) throws IabAsyncInProgressException {
        launchPurchaseFlow(act, purchaseSubscriptionId, ITEM_TYPE_SUBS, obfuscatedProfileId, obfuscatedAccountId);
    }

    /**
     * Initiate the Google Play billing flow for an in-app purchase or a subscription.
     * The result is delivered to {@link #onPurchasesUpdated}.
     *
     * @param act The calling activity.
     * @param productId The id of the item to purchase.
     * @param itemType indicates if it's a product or a subscription (ITEM_TYPE_INAPP or ITEM_TYPE_SUBS)
     * @throws IabAsyncInProgressException if another async operation is in progress.
     */
    private void launchPurchaseFlow(final AppCompatActivity act, final String productId, final String itemType,
            final String obfuscatedProfileId, final String obfuscatedAccountId) throws IabAsyncInProgressException {
        // Check if setup is done
        try {
            // When setup is not done, the queue advances and the failure is reported; nothing is
            // thrown to the caller.
            checkSetupDone("launchPurchaseFlow");
        } catch(IllegalStateException e) {
            mCallQueue.callNext();
            onFailedPurchase(productId, 1, obfuscatedProfileId, obfuscatedAccountId);
            return;
        }
        // On a successful launch the flag stays set until onPurchasesUpdated clears it. Each
        // failure path below clears it and advances the queue itself.
        flagStartAsync("launchPurchaseFlow");

        // Check if the item type is valid
        if (itemType.equals(ITEM_TYPE_SUBS) && !mAreSubscriptionsSupported) {
            // A subscription requested without subscription support fails through the subscription
            // callback only.
            logError("Unable to buy item, Error response: " + IabResult.getResponseDesc(-1009));
            nativeOnSubscriptionFail(productId);
            flagEndAsync();
            mCallQueue.callNext();
            return;
        }

        // Launch the purchase
        try {
            logDebug("Launching billing flow for " + productId + ".");
            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();

            // The client's answer for the feature name given here decides the details type:
            // ProductDetails when supported, SkuDetails otherwise. queryInventory and
            // queryProducts use the same check, so they agree on which kind is stored and read.
            if (mBillingClient.isFeatureSupported("fff").getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // Blocks until the single-product details query answers. A null result means the
                // id was not returned or the query failed.
                ProductDetails productDetails = getProductDetailsForGivenProduct(itemType, productId);
                if (productDetails == null) {
                    logError("Unable to buy item, null ProductDetails for given productId.");
                    onFailedPurchase(productId, 1, obfuscatedProfileId, obfuscatedAccountId);
                    flagEndAsync();
                    mCallQueue.callNext();
                    return;
                }
                // Only one product goes into the flow, so each launch buys a single item.
                builder.setProductDetailsParamsList(Arrays.asList(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .build()
                ));
            } else {
                SkuDetails skuDetails = getSkuDetailsForGivenSku(itemType, productId);
                if (skuDetails == null) {
                    logError("Unable to buy item, null SkuDetails for given sku.");
                    onFailedPurchase(productId, 1, obfuscatedProfileId, obfuscatedAccountId);
                    flagEndAsync();
                    mCallQueue.callNext();
                    return;
                }
                builder.setSkuDetails(skuDetails);
            }
            builder.setIsOfferPersonalized(true);
            // Null or empty ids are not set, so the purchase then carries no account identifiers.
            if(obfuscatedProfileId != null && !obfuscatedProfileId.isEmpty()) {
                builder.setObfuscatedProfileId(obfuscatedProfileId);
            }
            if(obfuscatedAccountId != null && !obfuscatedAccountId.isEmpty()) {
                builder.setObfuscatedAccountId(obfuscatedAccountId);
            }

            // OK here only means the purchase screen opened; the outcome arrives in
            // onPurchasesUpdated.
            final BillingResult response = mBillingClient.launchBillingFlow(act, builder.build());
            int responseCode = response.getResponseCode();
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                logError("Unable to buy item, Error response: " + IabResult.getResponseDesc(responseCode));
                onFailedPurchase(productId, 1, obfuscatedProfileId, obfuscatedAccountId);
                flagEndAsync();
                mCallQueue.callNext();
                return;
            }
        } catch (NullPointerException e) {
            logError("Failed to send intent while launching purchase flow for productId " + productId);
            e.printStackTrace();
            onFailedPurchase(productId, 1, obfuscatedProfileId, obfuscatedAccountId);
            flagEndAsync();
            mCallQueue.callNext();
        } catch (InterruptedException e) {
            logError("InterruptedException while launching purchase flow for productId " + productId);
            e.printStackTrace();
            onFailedPurchase(productId, 1, obfuscatedProfileId, obfuscatedAccountId);
            flagEndAsync();
            mCallQueue.callNext();
        }
    }

    /**
     * Checks that setup was done; if not, throws an exception.
     */
    private void checkSetupDone(String operation) {
        // Throws IllegalStateException instead of returning a flag. Callers either advance the
        // queue themselves or, in queryInventory, turn it into an IabException.
        if (!mIsSetupDone) {
            logError("Illegal state for operation (" + operation + "): BillingClient is not set up.");
            throw new IllegalStateException("BillingClient is not set up. Can't perform operation: " +
                    operation);
        }
    }

    /**
     * Checks owned subscriptions before buying. An acknowledged one is reported as already owned,
     * and an unacknowledged one is finished through handlePurchasedTransaction. A subscription
     * flow is launched only when none is found.
     */
    private void PurchaseSubscriptionImpl(final String purchaseSubscriptionId) {
        logInfo("PurchaseSubscriptionImpl(): " + purchaseSubscriptionId);
            mCallQueue.enqueue(new Runnable() {
                public String toString() {
                    return "PurchaseSubscriptionImpl(): " + purchaseSubscriptionId;
                }
                
                @Override
                public void run() {
                    final QueryInventoryFinishedListener mGotInventoryListener = new QueryInventoryFinishedListener() {
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                            logDebug("Pre-purchase subscription check finished.");
                            // A failed query gives a null inventory, which counts as owning
                            // nothing, so the flow is still launched.
                            Purchase purchase = inventory == null ? null : inventory.getPurchase(purchaseSubscriptionId);
                            String token = purchase == null ? null : purchase.getPurchaseToken();
                            logDebug("Pre-purchase subscription check status: " + (purchase != null));
                            if(purchase != null) {
                                if(purchase.isAcknowledged()) {
                                    InAppStore.nativeOnSubscriptionAlreadyOwned(purchase.getSkus().get(0), token);
                                    mCallQueue.callNext();
                                }
                                else {
                                    // handlePurchasedTransaction advances the queue itself,
                                    // through acknowledgement or consumption.
                                    handlePurchasedTransaction(purchase);
                                }
                            }
                            else {
                                // Set just before launching so that onPurchasesUpdated can report
                                // a list-less result under this id.
                                mPurchaseSubscriptionId = purchaseSubscriptionId;
                                try {
                                    launchSubscriptionPurchaseFlow(ClawActivityCommon.mActivity, mPurchaseSubscriptionId);
                                }
                                catch (IabAsyncInProgressException e) {
                                    logError("Another launchSubscriptionPurchaseFlow in progress.");
                                    nativeOnSubscriptionFail(purchaseSubscriptionId);
                                    mCallQueue.callNext();
                                }
                            }
                        }
                    };
                    try {
                        querySubscriptionAsync(mGotInventoryListener);
                    }
                    catch(IabAsyncInProgressException e) {
                        logError("Another querySubscriptionAsync in progress.");
                        nativeOnSubscriptionFail(purchaseSubscriptionId);
                        mCallQueue.callNext();
                    }

                }
            });
    }

    /**
     * Queues an in-app inventory query and replays owned items to native code. Each consumable, in
     * any state, is stored in the pending map and announced as pending with its token. Pending
     * non-consumables go through processPurchases, and purchased non-consumables are reported as
     * restored.
     */
    private void restorePurchases()
    {
            logDebug("restorePurchases()");
            final QueryInventoryFinishedListener mQueryInventoryForRestoringPurchasesListener = new QueryInventoryFinishedListener() {
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    logDebug("Query inventory finished (restore purchases).");

                    // Is it a failure?
                    if (result.isFailure()) {
                        logError("Failed to query inventory: " + result);
                        mCallQueue.callNext();
                        return;
                    }
                    logDebug("Query inventory was successful.");

                    // Consumables are reported as pending, pending non-consumables are processed again, the rest are restored
                    List<Purchase> purchasesToRestore = new ArrayList<Purchase>();
                    // Details are not queried, so only purchase data is available here.
                    for (Purchase purchase : inventory.getAllPurchases()) {
                        String sku = purchase.getSkus().get(0);
                        if(!InAppStore.nativeIsNonConsumable(sku)) {
                            final AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
                            final String obfuscatedProfileId = accountIdentifiers.getObfuscatedProfileId();
                            final String obfuscatedAccountId = accountIdentifiers.getObfuscatedAccountId();
                            // Keep it in mUpdatedPurchasesList so it can be consumed later
                            mUpdatedPurchasesList.put(purchase.getPurchaseToken(), purchase);
                            InAppStore.nativeOnPurchasePending(purchase.getSkus().get(0), 1, purchase.getPurchaseToken(), purchase.getOrderId(), obfuscatedProfileId, obfuscatedAccountId);
                            continue;
                        }
                        if(purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                            purchasesToRestore.add(purchase);
                        }
                        else {
                            AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
                            final String obfuscatedProfileId = accountIdentifiers.getObfuscatedProfileId();
                            final String obfuscatedAccountId = accountIdentifiers.getObfuscatedAccountId();
                            nativeOnPurchaseRestore(sku, 1, purchase.getPurchaseToken(), purchase.getOrderId(), obfuscatedProfileId, obfuscatedAccountId);
                        }
                    }

                    if (!purchasesToRestore.isEmpty()) {
                        // processPurchases gets only pending purchases here, so it reports them as
                        // delayed and does not advance the queue; the call after it does.
                        processPurchases(purchasesToRestore);
                    }
                    mCallQueue.callNext();
                }
            };

            mCallQueue.enqueue(new Runnable() {
                @Override
                public void run() {
                    try {
                        queryInventoryAsync(false, mQueryInventoryForRestoringPurchasesListener);
                    } catch (IabAsyncInProgressException e) {
                        logError("Another queryInventoryAsync in progress.");
                        mCallQueue.callNext();
                    }
                }

                public String toString() {
                    return "restorePurchases()";
                }
            });
    }

    /**
     * Queries in-app details for the given ids, plus owned ids on the SkuDetails path, and reports
     * them to native code as Begin, one Entry per product, then End. A failed query still sends
     * Begin and End with no entries.
     */
    private void queryProducts(final String[] products)
    {
        final QueryInventoryFinishedListener queryFinishedListener = new QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                if (result.isFailure()) {
                    InAppStore.nativeOnQueriedProductsBegin();
                    InAppStore.nativeOnQueriedProductsEnd();
                    mCallQueue.callNext();
                    return;
                }

                InAppStore.nativeOnQueriedProductsBegin();
                String price;
                // Must match the check in queryInventory, so the details kind read below is the
                // one the inventory holds.
                if (mBillingClient.isFeatureSupported("fff").getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (String productId : inventory.getAllProductsIds()) {
                        // Only one-time offer details are read: the price as formatted text, and
                        // as micros with its currency code.
                        price = inventory.getProductDetails(productId).getOneTimePurchaseOfferDetails().getFormattedPrice();
                        InAppStore.nativeOnQueriedProductsEntry(productId, inventory.getProductDetails(productId).getTitle(), inventory.getProductDetails(productId).getDescription(), price,
                                inventory.getProductDetails(productId).getOneTimePurchaseOfferDetails().getPriceAmountMicros(), inventory.getProductDetails(productId).getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
                    }
                }
                else {
                    for (String productId : inventory.getAllProductsIds()) {
                        price = inventory.getSkuDetails(productId).getPrice();
                        InAppStore.nativeOnQueriedProductsEntry(productId, inventory.getSkuDetails(productId).getTitle(), inventory.getSkuDetails(productId).getDescription(), price,
                                inventory.getSkuDetails(productId).getPriceAmountMicros(), inventory.getSkuDetails(productId).getPriceCurrencyCode());
                    }
                }
                InAppStore.nativeOnQueriedProductsEnd();
                mCallQueue.callNext();
            }
        };

        mCallQueue.enqueue(new Runnable() {
            @Override
            public void run() {
                try {
                    // Product details are requested so the prices can be reported. The requested
                    // ids are passed on as the extra ids to query.
                    queryInventoryAsync(true, Arrays.asList(products), queryFinishedListener);
                } catch (IabAsyncInProgressException e) {
                    logError("Another queryInventoryAsync in progress.");
                    mCallQueue.callNext();
                }
            }

            public String toString(){
                return "queryProducts()";
            }
        });
    }

    /**
     * Queues consumption of a purchase stored in the pending map, looked up by token. productId
     * and orderId only label the log and the failure report. A found purchase still goes through
     * handlePurchasedTransaction, so a non-consumable or subscription is acknowledged instead of
     * consumed.
     */
    private void consumeProduct(final String productId, final String purchaseToken, final String orderId)
    {
        mCallQueue.enqueue(new Runnable() {
            public String toString() {
                return "consumeProduct(): productId = " + productId + ", token = " + purchaseToken + ", orderId = " + orderId;
            }

            @Override
            public void run() {
                // Retrieve the pending Purchase
                Purchase foundPurchase = getUpdatedPurchaseWithToken(purchaseToken);
                if (foundPurchase == null) {
                    logError("Can't consume purchase. Didn't find any purchase with token: " + purchaseToken);
                    nativeOnPurchaseFail(productId, 1, "", "");
                    mCallQueue.callNext();
                    return;
                }
                handlePurchasedTransaction(foundPurchase);
            }
        });
    }

    /**
     * Fills a new Inventory with owned items of the given type and, if asked, their details,
     * blocking on each billing query. Any non-OK code and each caught exception, including the
     * IllegalStateException from checkSetupDone, becomes an IabException. Callers therefore get
     * either a complete inventory or an exception.
     */
    private Inventory queryInventory(String itemType, boolean querySkuDetails, List<String> moreItemSkus)
            throws IabException {
        try {
            checkSetupDone("queryInventory: " + itemType);
            Inventory inv = new Inventory();
            int r = queryPurchases(inv, itemType);
            if (r != BillingClient.BillingResponseCode.OK) {
                throw new IabException(r, "Error refreshing inventory (querying owned items).");
            }

            if (querySkuDetails) {
                // Must match the check in queryProducts, so the listener reads the details kind
                // stored here.
                if (mBillingClient.isFeatureSupported("fff").getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    r = queryProductsDetails(itemType, inv, moreItemSkus);
                }
                else {
                    r = querySkuDetails(itemType, inv, moreItemSkus);
                }
                if (r != BillingClient.BillingResponseCode.OK) {
                    throw new IabException(r, "Error refreshing inventory (querying prices of items).");
                }
            }
            return inv;
        }
        catch (RemoteException e) {
            throw new IabException(-1001,
                    "Remote exception while refreshing inventory.", e);
        }
        catch (JSONException e) {
            throw new IabException(-1002,
                    "Error parsing JSON response while refreshing inventory.", e);
        }
        catch (NullPointerException e) {
            throw new IabException(-1002,
                    "NullPointerException while refreshing inventory.", e);
        }
        catch (InterruptedException e) {
            throw new IabException(-1002,
                    "InterruptedException while refreshing inventory.", e);
        }
        catch (IllegalStateException e) {
            throw new IabException(-1002,
                    "IllegalStateException while refreshing inventory.", e);
        }
    }

    /**
     * Queries for owned items of the given type and places them in the given inventory.
     *
     * @param inventory
     * @param itemType
     * @return The billing response code, or -1003 if a purchase signature failed verification
     * @throws InterruptedException
     */
    private int queryPurchases(Inventory inventory, String itemType) throws InterruptedException {
        // Query purchases
        logDebug("Querying owned items, item type: " + itemType);
        logDebug("Package name: " + ClawActivityCommon.mActivity.getPackageName());

        // Returns at once when the client is not connected, instead of waiting on a callback that
        // may not come.
        if(!mBillingClient.isReady()) {
            logError("getPurchases() failed: service unavailable.");
            return BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE;
        }

        // The latch turns the async query into a blocking call. The listener copies the result and
        // list out before counting down.
        final CountDownLatch latch = new CountDownLatch(1);
        final BillingResult.Builder resultBuilder = BillingResult.newBuilder();
        final List<Purchase> purchaseDataList = new ArrayList<Purchase>();
        mBillingClient.queryPurchasesAsync(itemType, new PurchasesResponseListener() {
            public void onQueryPurchasesResponse(@NonNull BillingResult result, @NonNull List<Purchase> listPurchases) {
                resultBuilder.setResponseCode(result.getResponseCode());
                resultBuilder.setDebugMessage(result.getDebugMessage());
                purchaseDataList.addAll(listPurchases);
                latch.countDown();
            }
        });

        // Waits without a timeout until the listener fires, so the caller must not be on the
        // thread that delivers the client's callbacks.
        latch.await();
        final BillingResult result = resultBuilder.build();
        int response = result.getResponseCode();
        logDebug("Owned items response: " + String.valueOf(response));
        if (response != BillingClient.BillingResponseCode.OK) {
            logDebug("getPurchases() failed: " + IabResult.getResponseDesc(response) + " Debug message:" + result.getDebugMessage());
            return response;
        }
        logDebug("Owned items array size: owned products: " + " purchaseDataList: " + purchaseDataList.size());

        // Verify signature
        boolean verificationFailed = false;
        // Example: three owned purchases with one bad signature leave two in the inventory and
        // return -1003. queryInventory turns that into an exception, so no inventory reaches the
        // listener.
        for (int i = 0; i < purchaseDataList.size(); ++i) {
            Purchase purchaseData = (Purchase)purchaseDataList.get(i);
            String jsonData = purchaseData.getOriginalJson();
            String signature = purchaseData.getSignature();
            String sku = (String)purchaseData.getSkus().get(0);
            if (Security.verifyPurchase(sSignatureBase64, jsonData, signature)) {
                logDebug("Product is owned: " + sku);
                // Purchased and pending items are kept; any other state is only logged and left
                // out.
                if(purchaseData.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    if(TextUtils.isEmpty(purchaseData.getPurchaseToken())) {
                        logWarn("BUG: empty/null token!");
                        logDebug("Purchase data: " + jsonData);
                    }
                    inventory.addPurchase(purchaseData);
                }
                else if(purchaseData.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    inventory.addPurchase(purchaseData);
                }
                else {
                    logError("processPurchases: Error - Purchase " + sku + "in unspecified state. JSON: " + jsonData);
                }
            }
            else {
                logWarn("Purchase signature verification **FAILED**. Not adding item.");
                logDebug("   Purchase data: " + jsonData);
                logDebug("   Signature: " + signature);
                verificationFailed = true;
            }
        }

        if (verificationFailed) {
            return -1003;
        } else {
            return BillingClient.BillingResponseCode.OK;
        }
    }

    /** Queries for SKU details and places them in the inventory. */
    private int querySkuDetails(String itemType, Inventory inv, List<String> moreSkus)
            throws RemoteException, JSONException, NullPointerException, InterruptedException {
        logDebug("Querying SKU details.");
        // Asks for owned ids plus moreSkus without duplicates. Owned [a] with moreSkus [a, b]
        // queries [a, b].
        ArrayList<String> skuList = new ArrayList<String>();
        skuList.addAll(inv.getAllOwnedProductsIds());
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skuList.contains(sku)) {
                    skuList.add(sku);
                }
            }
        }

        // With no ids there is nothing to ask, so the result is success without a query.
        if (skuList.size() == 0) {
            logDebug("queryPrices: nothing to do because there are no SKUs.");
            return BillingClient.BillingResponseCode.OK;
        }

        final CountDownLatch latch = new CountDownLatch(1);
        final BillingResult.Builder resultBuilder = BillingResult.newBuilder();
        final List<SkuDetails> skuDetailsResultList = new ArrayList<SkuDetails>();
        SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
        skuDetailsParamsBuilder.setSkusList(skuList).setType(itemType);
        mBillingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(), new SkuDetailsResponseListener() {
            public void onSkuDetailsResponse(@NonNull BillingResult result, @Nullable List<SkuDetails> list) {
                resultBuilder.setResponseCode(result.getResponseCode());
                resultBuilder.setDebugMessage(result.getDebugMessage());
                // The list is kept only for an OK response; any other code is returned below.
                if(result.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                    skuDetailsResultList.addAll(list);
                }
                latch.countDown();
            }
        });

        latch.await();
        final BillingResult result = resultBuilder.build();
        int response = result.getResponseCode();
        if (response != BillingClient.BillingResponseCode.OK) {
            logDebug("getSkuDetails() failed: " + IabResult.getResponseDesc(response) + " Debug message:" + result.getDebugMessage());
            return response;
        }

        for (SkuDetails d : skuDetailsResultList) {
            logDebug("Got sku details: " + d);
            inv.addSkuDetails(d);
        }

        return BillingClient.BillingResponseCode.OK;
    }

    /** Queries for SKU details of a single given sku */
    private SkuDetails getSkuDetailsForGivenSku(String itemType, String sku)
            throws NullPointerException, InterruptedException {
        logDebug("Querying SKU details.");
        // Queries a single id and returns the first result. It returns null on a non-OK response
        // or an empty result list.
        ArrayList<String> skuList = new ArrayList<String>();
        skuList.add(sku);

        if (skuList.size() == 0) {
            logDebug("getSkuDetailsForGivenSku: nothing to do because SKU param given.");
            return null;
        }

        final CountDownLatch latch = new CountDownLatch(1);
        final BillingResult.Builder resultBuilder = BillingResult.newBuilder();
        final List<SkuDetails> skuDetailsResultList = new ArrayList<SkuDetails>();
        SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
        skuDetailsParamsBuilder.setSkusList(skuList).setType(itemType);
        mBillingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(), new SkuDetailsResponseListener() {
            public void onSkuDetailsResponse(@NonNull BillingResult result, @Nullable List<SkuDetails> list) {
                resultBuilder.setResponseCode(result.getResponseCode());
                resultBuilder.setDebugMessage(result.getDebugMessage());
                if(result.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                    skuDetailsResultList.addAll(list);
                }
                latch.countDown();
            }
        });

        latch.await();
        final BillingResult result = resultBuilder.build();
        int response = result.getResponseCode();
        if (response != BillingClient.BillingResponseCode.OK) {
            logDebug("getSkuDetails() failed: " + IabResult.getResponseDesc(response) + " Debug message:" + result.getDebugMessage());
            return null;
        }

        if (!skuDetailsResultList.isEmpty()) {
            return skuDetailsResultList.get(0);
        }
        else {
            return null;
        }
    }

    /**
     * Adapt sku string to products object
     *
     * */
    private int queryProductsDetails(String itemType, Inventory inv, List<String> moreSkus)
            throws RemoteException, JSONException, NullPointerException, InterruptedException {
        logDebug("Querying products details.");
        // The product list is built from moreSkus only, one entry per id. With moreSkus null or
        // empty it returns OK without a query, and the inventory gets no details.
        ArrayList<QueryProductDetailsParams.Product> skuList = new ArrayList<QueryProductDetailsParams.Product>();
        List<String> allOwnedSkus = new ArrayList<String>();
        allOwnedSkus.addAll(inv.getAllOwnedProductsIds());
        if (moreSkus != null) {
            QueryProductDetailsParams.Product.Builder productBuilder = QueryProductDetailsParams.Product.newBuilder();
            for (String sku : moreSkus) {
                productBuilder.setProductId(sku);
                productBuilder.setProductType(itemType);
                QueryProductDetailsParams.Product product = productBuilder.build();
                if (!skuList.contains(product)) {
                    skuList.add(product);
                }
            }
        }

        if (skuList.size() == 0) {
            logDebug("queryPrices: nothing to do because there are no products.");
            return BillingClient.BillingResponseCode.OK;
        }

        final CountDownLatch latch = new CountDownLatch(1);
        final BillingResult.Builder resultBuilder = BillingResult.newBuilder();
        final List<ProductDetails> productDetailsResultList = new ArrayList<ProductDetails>();
        QueryProductDetailsParams.Builder queryProductDetailsParamsBuilder = QueryProductDetailsParams.newBuilder();
        queryProductDetailsParamsBuilder.setProductList(skuList);
        // Blocks on the latch like the other queries. Details are added only when the response is
        // OK.
        mBillingClient.queryProductDetailsAsync(queryProductDetailsParamsBuilder.build(), new ProductDetailsResponseListener() {
            public void onProductDetailsResponse(@NonNull BillingResult result, @Nullable List<ProductDetails> list) {
                resultBuilder.setResponseCode(result.getResponseCode());
                resultBuilder.setDebugMessage(result.getDebugMessage());
                if(result.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                    productDetailsResultList.addAll(list);
                }
                latch.countDown();
            }
        });

        latch.await();
        final BillingResult result = resultBuilder.build();
        int response = result.getResponseCode();
        if (response != BillingClient.BillingResponseCode.OK) {
            logDebug("queryProductsDetails() failed: " + IabResult.getResponseDesc(response) + " Debug message:" + result.getDebugMessage());
            return response;
        }

        for (ProductDetails d : productDetailsResultList) {
            logDebug("Got product details: " + d);
            inv.addProductDetails(d);
        }

        return BillingClient.BillingResponseCode.OK;
    }

    /** Queries for product details of given a productId to get back ProductDetails */
    private ProductDetails getProductDetailsForGivenProduct(String itemType, String productId)
            throws NullPointerException, InterruptedException {
        logDebug("Querying product details.");

        // If there isn't any given product in the param, return null
        if (productId.isEmpty()) {
            logDebug("getProductDetailsForGivenProduct: nothing to do because no productId param given.");
            return null;
        }

        final CountDownLatch latch = new CountDownLatch(1);
        final BillingResult.Builder resultBuilder = BillingResult.newBuilder();
        final List<ProductDetails> productDetailsResultList = new ArrayList<ProductDetails>();
        QueryProductDetailsParams.Builder queryProductDetailsParamsBuilder = QueryProductDetailsParams.newBuilder();
        queryProductDetailsParamsBuilder.setProductList(
                Arrays.asList(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(itemType)
                        .build()));
        // Details are kept only on an OK response, and the first entry is returned.
        mBillingClient.queryProductDetailsAsync(queryProductDetailsParamsBuilder.build(), ((result, productDetailsList) -> {
            resultBuilder.setResponseCode(result.getResponseCode());
            resultBuilder.setDebugMessage(result.getDebugMessage());
            if(result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                productDetailsResultList.addAll(productDetailsList);
            }
            latch.countDown();
        }));

        latch.await();
        final BillingResult result = resultBuilder.build();
        int response = result.getResponseCode();
        if (response != BillingClient.BillingResponseCode.OK) {
            logDebug("QueryProductDetails() failed: " + IabResult.getResponseDesc(response) + " Debug message:" + result.getDebugMessage());
            return null;
        }

        if (!productDetailsResultList.isEmpty()) {
            return productDetailsResultList.get(0);
        }
        else {
            return null;
        }
    }

    /**
     * Acknowledges a purchase and advances the queue on every path: at once when the purchase is
     * already acknowledged or has no token, otherwise from onAcknowledgePurchaseResponse.
     */
    private void acknowledgePurchase(Purchase purchase) {
        final String sku = purchase.getSkus().get(0);

        if(purchase.isAcknowledged()) {
            logDebug("Purchase: " + (String)purchase.getSkus().get(0) + "already acknowledged");
            mCallQueue.callNext();
            return;
        }

        AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();

        try {
            logDebug("Starting acknowledgement.");
            String token = purchase.getPurchaseToken();
            if (token == null || token.equals("")) {
                logError("Can't acknowledge " + sku + ". No token.");
                onFailedPurchase(sku, 1, accountIdentifiers.getObfuscatedProfileId(), accountIdentifiers.getObfuscatedAccountId());
                mCallQueue.callNext();
                return;
            }
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(token)
                            .build();
            // Marked before the call. onAcknowledgePurchaseResponse clears the flag and advances
            // the queue.
            flagStartAsync("acknowledge");
            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
        } catch(IabAsyncInProgressException e) {
            logError("Another async operation in progress.");
            onFailedPurchase(sku, 1, accountIdentifiers.getObfuscatedProfileId(), accountIdentifiers.getObfuscatedAccountId());
            flagEndAsync();
            mCallQueue.callNext();
            return;
        }
    }

    /**
     * Callback that notifies when a acknowledge purchase operation finishes.
     * @param result the billing result of the acknowledgement
     */
    @Override
    public void onAcknowledgePurchaseResponse(@NonNull BillingResult result) {
        // Clears the async flag first so the next task can start another tracked operation. A
        // non-OK response is only logged, and native code is not told.
        flagEndAsync();
        logDebug("AcknowledgePurchaseResponseListener starting.");
        if (result == null) {
            logError("onAcknowledgePurchaseResponse: null BillingResult");
            mCallQueue.callNext();
            return;
        }
        int responseCode = result.getResponseCode();
        logDebug(" onAcknowledgePurchaseResponse: responseCode: " + responseCode);
        logDebug(" onAcknowledgePurchaseResponse: Debug message: " + result.getDebugMessage());
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            logError("onAcknowledgePurchaseResponse: Billing response not ok: " + result.getDebugMessage());
        }
        mCallQueue.callNext();
    }

    /**
     * Routes by product type. Subscription ids get the subscription failure callback, which takes
     * no quantity or account ids; all other ids get the purchase failure callback.
     */
    private void onFailedPurchase(String productId, int quantity, String obfuscatedProfileId, String obfuscatedAccountId) {
        if(nativeIsSubscription(productId)) {
            nativeOnSubscriptionFail(productId);
            return;
        }

        nativeOnPurchaseFail(productId, quantity, obfuscatedProfileId, obfuscatedAccountId);
    }

    /**
     * Same routing as onFailedPurchase, for cancellations.
     */
    private void onCanceledPurchase(String productId, int quantity, String obfuscatedProfileId, String obfuscatedAccountId) {
        if(nativeIsSubscription(productId)) {
            nativeOnSubscriptionCancel(productId);
            return;
        }

        nativeOnPurchaseCancel(productId, quantity, obfuscatedProfileId, obfuscatedAccountId);
    }

    /**
     * Callbacks into native code that report results. nativeIsSubscription and
     * nativeIsNonConsumable are queries whose answers decide how a purchase is finished and
     * reported.
     */
    private static native void nativeOnPurchaseSupport(boolean available);
    private static native void nativeOnQueriedProductsBegin();
    private static native void nativeOnQueriedProductsEntry(String id, String title, String description, String price, long price_currency_amount, String currency_code);
    private static native void nativeOnQueriedProductsEnd();
    private static native void nativeOnPurchaseComplete(String id, int quantity, String receipt, String orderId, String obfuscatedProfileId, String obfuscatedAccountId);
    private static native boolean nativeIsSubscription(String id);
    private static native boolean nativeIsNonConsumable(String id);
    private static native void nativeOnSubscriptionStatus(String id, boolean subscribed, String receipt);
    private static native void nativeOnSubscriptionBought(String id, String receipt);
    private static native void nativeOnSubscriptionFail(String id);
    private static native void nativeOnSubscriptionCancel(String id);
    private static native void nativeOnSubscriptionAlreadyOwned(String id, String receipt);
    private static native void nativeOnPurchaseCancel(String id, int quantity, String obfuscatedProfileId, String obfuscatedAccountId);
    private static native void nativeOnPurchaseFail(String id, int quantity, String obfuscatedProfileId, String obfuscatedAccountId);
    private static native void nativeOnPurchasePending(String id, int quantity, String receipt, String orderId, String obfuscatedProfileId, String obfuscatedAccountId);
    private static native void nativeOnPurchaseDelayed(String id, int quantity, String receipt, String obfuscatedProfileId, String obfuscatedAccountId);
    private static native void nativeOnPurchaseRestore(String id, int quantity, String receipt, String orderId, String obfuscatedProfileId, String obfuscatedAccountId);
    private static native void nativeOnPurchaseRefund(String id, int quantity);

    /**
     * The head of the list is the running task. It stays there until callNext removes it and
     * starts the next. Example: on an empty enabled queue, enqueue A and B; A starts because the
     * size is 1, and B waits. A's callNext removes A and starts B, and B's callNext removes B and
     * starts nothing. A task that never calls callNext holds up every later task.
     */
    public class RunOnUiThreadQueue {
        private LinkedList<Runnable> mQueue = new LinkedList<Runnable>();
        private boolean mEnabled = false;

        private RunOnUiThreadQueue() {
        }

        /**
         * Enabling runs the head task, so work queued while disabled starts in order. Disabling
         * leaves the queue as it is.
         */
        public void setEnabled(boolean enabled) {
            logDebug("RunOnUiThreadQueue.setEnabled(" + enabled + ")");
            if (enabled != mEnabled) {
                mEnabled = enabled;
                if (mEnabled) {
                    call(mQueue.peek());
                }
            }
        }

        /**
         * Ignored while disabled, so a task that finishes during a disconnect stays at the head
         * and runs again when the queue is re-enabled.
         */
        public void callNext() {
            logDebug("RunOnUiThreadQueue.callNext()");
            if (mEnabled) {
                mQueue.poll();
                call(mQueue.peek());
            }
        }

        /**
         * Starts the new task only when it is the only entry; otherwise it waits for the running
         * head to call callNext.
         */
        public void enqueue(Runnable r) {
            logDebug("RunOnUiThreadQueue.enqueue():" + r);
            mQueue.offer(r);
            if (mEnabled && mQueue.size() == 1) {
                call(mQueue.peek());
            }
        }

        /**
         * runOnUiThread runs the task at once when already on the UI thread and otherwise posts it
         * there. A null head means nothing is left to run.
         */
        private void call(Runnable r) {
            logDebug("RunOnUiThreadQueue.call():" + r);
            if (r != null) {
                ClawActivityCommon.mActivity.runOnUiThread(r);
            }
        }

        private void print() {
            StringBuilder sb = new StringBuilder();
            sb.append("RunOnUiThreadQueue.print():\n");
            Iterator<Runnable> i = mQueue.iterator();
            while (i.hasNext()) {
                Runnable r = i.next();
                sb.append("\t" + r + "\n");
            }
            logDebug(sb.toString());
        }
    }


}
