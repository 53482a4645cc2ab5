// Stand-in for Google Play Billing (billing 5.1.0 is served, but it only talks to the Play Store), see BillingClient.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult result, List<SkuDetails> list);
}
