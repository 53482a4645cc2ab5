// Stand-in for Google Play Billing (billing 5.1.0 is served, but it only talks to the Play Store), see BillingClient.
package com.android.billingclient.api;

public class SkuDetails {
    final Catalogue.Product product;

    SkuDetails(Catalogue.Product product) {
        this.product = product;
    }

    public String getSku() {
        return product.id;
    }

    public String getTitle() {
        return product.title;
    }

    public String getDescription() {
        return product.description;
    }

    public String getPrice() {
        return product.formattedPrice();
    }

    public long getPriceAmountMicros() {
        return product.priceMicros;
    }

    public String getPriceCurrencyCode() {
        return product.currency;
    }
}
