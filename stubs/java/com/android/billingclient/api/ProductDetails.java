// Stand-in for Google Play Billing (billing 5.1.0 is served, but it only talks to the Play Store), see BillingClient.
package com.android.billingclient.api;

public final class ProductDetails {
    final Catalogue.Product product;

    ProductDetails(Catalogue.Product product) {
        this.product = product;
    }

    public String getProductId() {
        return product.id;
    }

    public String getTitle() {
        return product.title;
    }

    public String getDescription() {
        return product.description;
    }

    /**
     * This gives offer details for subscription products too, while the library returns null for
     * products that are not one-time purchases.
     */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return new OneTimePurchaseOfferDetails();
    }

    public final class OneTimePurchaseOfferDetails {
        public String getFormattedPrice() {
            return product.formattedPrice();
        }

        public long getPriceAmountMicros() {
            return product.priceMicros;
        }

        public String getPriceCurrencyCode() {
            return product.currency;
        }
    }
}
