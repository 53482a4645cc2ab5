// Stand-in for Google Play Billing (billing 5.1.0 is served, but it only talks to the Play Store's
// billing service, which cannot run here). A plain store: it connects, answers product queries from
// catalogue.properties, and answers unpaid: a purchase flow ends cancelled and nothing is owned, unless
// a test's own call (setPurchase) makes the store deliver a purchase. Query results reach their
// listeners on a worker thread, the others on the main thread, as the library delivers them.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Unlike the library, no method here but isReady and getConnectionState reads the connection
 * state. Queries, isFeatureSupported, consume, acknowledge and launchBillingFlow all answer as if
 * connected, even before startConnection or after endConnection, where the library answers
 * SERVICE_DISCONNECTED.
 */
public class BillingClient {
    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
        public static final String PRODUCT_DETAILS = "fff";
    }

    public static final class ConnectionState {
        public static final int DISCONNECTED = 0;
        public static final int CONNECTING = 1;
        public static final int CONNECTED = 2;
        public static final int CLOSED = 3;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    // What a test's own calls set: the setup answer, the features the store has, the purchases it delivers.
    private static int setupResponse = BillingResponseCode.OK;
    private static final Set<String> features = new HashSet<>();
    private static final Map<String, Purchase> deliverable = new HashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();

    static {
        reset();
    }

    public static synchronized void reset() {
        setupResponse = BillingResponseCode.OK;
        features.clear();
        features.add(FeatureType.SUBSCRIPTIONS);
        features.add(FeatureType.PRODUCT_DETAILS);
        deliverable.clear();
        owned.clear();
    }

    public static synchronized void setSetupResponse(int responseCode) {
        setupResponse = responseCode;
    }

    public static synchronized void setFeatureSupported(String feature, boolean supported) {
        if (supported) features.add(feature);
        else features.remove(feature);
    }

    /** Makes the next purchase flow for the purchase's product end with it; it is owned from then on. */
    public static synchronized void setPurchase(Purchase purchase) {
        deliverable.put(purchase.getSkus().get(0), purchase);
    }

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private int state = ConnectionState.DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private static void worker(Runnable delivery) {
        new Thread(delivery).start();
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    public boolean isReady() {
        return state == ConnectionState.CONNECTED;
    }

    public int getConnectionState() {
        return state;
    }

    public void startConnection(BillingClientStateListener setup) {
        state = ConnectionState.CONNECTING;
        main.post(() -> {
            int code;
            synchronized (BillingClient.class) {
                code = setupResponse;
            }
            state = code == BillingResponseCode.OK ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
            // This stub never calls onBillingServiceDisconnected, while the library calls it when
            // its connection to the store's service is lost.
            setup.onBillingSetupFinished(result(code));
        });
    }

    public void endConnection() {
        state = ConnectionState.CLOSED;
    }

    public BillingResult isFeatureSupported(String feature) {
        synchronized (BillingClient.class) {
            return result(features.contains(feature) ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED);
        }
    }

    public void queryPurchasesAsync(String type, PurchasesResponseListener responses) {
        List<Purchase> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Purchase purchase : owned)
                if (Catalogue.find(purchase.getSkus().get(0), type) != null) found.add(purchase);
        }
        worker(() -> responses.onQueryPurchasesResponse(result(BillingResponseCode.OK), found));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responses) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skus) {
            Catalogue.Product product = Catalogue.find(sku, params.type);
            if (product != null) found.add(new SkuDetails(product));
        }
        worker(() -> responses.onSkuDetailsResponse(result(BillingResponseCode.OK), found));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responses) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product wanted : params.products) {
            Catalogue.Product product = Catalogue.find(wanted.id, wanted.type);
            if (product != null) found.add(new ProductDetails(product));
        }
        worker(() -> responses.onProductDetailsResponse(result(BillingResponseCode.OK), found));
    }

    /**
     * The activity goes unused and no screen opens, so the flow ends at once through a post to the
     * main thread.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Purchase purchase;
        synchronized (BillingClient.class) {
            purchase = deliverable.remove(params.productId);
            if (purchase != null) owned.add(purchase);
        }
        if (purchase == null) {
            main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        } else {
            List<Purchase> bought = new ArrayList<>();
            bought.add(purchase);
            main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK), bought));
        }
        return result(BillingResponseCode.OK);
    }

    private static synchronized Purchase ownedWithToken(String token) {
        for (Purchase purchase : owned)
            if (purchase.getPurchaseToken().equals(token)) return purchase;
        return null;
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responses) {
        Purchase purchase = ownedWithToken(params.purchaseToken);
        synchronized (BillingClient.class) {
            owned.remove(purchase);
        }
        int code = purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        main.post(() -> responses.onConsumeResponse(result(code), params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responses) {
        Purchase purchase = ownedWithToken(params.purchaseToken);
        if (purchase != null) purchase.acknowledged = true;
        main.post(() -> responses.onAcknowledgePurchaseResponse(result(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED)));
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Build never fails here. The library's build throws IllegalArgumentException when the
         * context or listener is missing, or when enablePendingPurchases was not called.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
