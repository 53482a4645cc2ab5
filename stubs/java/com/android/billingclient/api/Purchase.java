// Stand-in for Google Play Billing (billing 5.1.0 is served, but it only talks to the Play Store), see BillingClient.
// A purchase is its JSON as the store signed it: productId, purchaseToken, orderId, purchaseState,
// acknowledged, developerPayload, obfuscatedAccountId, obfuscatedProfileId.
package com.android.billingclient.api;

import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;
    boolean acknowledged;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
        this.acknowledged = json.optBoolean("acknowledged");
    }

    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        skus.add(json.optString("productId"));
        return skus;
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    public int getPurchaseState() {
        // Gives the stored number as it is; Play Billing maps a stored 4 to PENDING and anything
        // else to PURCHASED.
        return json.optInt("purchaseState", PurchaseState.PURCHASED);
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getDeveloperPayload() {
        return json.optString("developerPayload");
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return new AccountIdentifiers(json.optString("obfuscatedAccountId"), json.optString("obfuscatedProfileId"));
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }
}
