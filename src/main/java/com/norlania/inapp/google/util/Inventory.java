package com.norlania.inapp.google.util;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents an inventory of GooglePlay Billing IAP and subscription items and
 * their prices and ownership.
 *
 * <p>
 * Provides methods to access owned product details.
 */
public class Inventory {

    /**
     * All three maps are keyed by product id and start empty, so the getters return null for
     * unknown ids.
     */
    public Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>(); // all available skus
    public Map<String, ProductDetails> mProductDetailsMap = new HashMap<String, ProductDetails>(); // all available products (new Billing Client Library)
    public Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>(); // user's purchases

    /**
     * Returns the listing details for an in-app product. This returns details for a product from
     * the content server as defined in Google Play Console.
     *
     * @return The product details for an in-app product. Returns null if there are no product
     * details associated with the specified productId.
     */
    public ProductDetails getProductDetails(String productId) {
        return mProductDetailsMap.get(productId);
    }

    /**
     * Returns the listing details for an in-app product id (deprecated)
     * @return The sku details for the requested sku if is available. return null when sku details
     * are not available
     */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    /**
     * Returns purchase information for a given product productId. Returns null if SKU is not owned.
     */
    public Purchase getPurchase(String productId) {
        return mPurchaseMap.get(productId);
    }

    /**
     * Returns whether or not there exists a purchase of the given product.
     */
    public boolean hasPurchaseOfGivenId(String productId) {
        return mPurchaseMap.containsKey(productId);
    }

    /** Returns whether or not details about the given product are available. */
    public boolean hasDetailsOfGivenProduct(String productId) {
        // Product details are used once any were queried; the SKU-details path fills only the sku map.
        if (!mProductDetailsMap.isEmpty()) {
            return mProductDetailsMap.containsKey(productId);
        }
        return mSkuMap.containsKey(productId);
    }

    /**
     * Return a list of all defined products IDs.
     */
    public List<String> getAllProductsIds() {
        // prefer the product details map when it holds any product
        if (!mProductDetailsMap.isEmpty()) {
            // Returns a copy, so changing the list does not touch the inventory.
            return new ArrayList<>(mProductDetailsMap.keySet());
        }
        return new ArrayList<>(mSkuMap.keySet());
    }

    /** Erase a purchase (locally) from the inventory, given its product ID. */
    public void erasePurchase(String productId) {
        if (mPurchaseMap.containsKey(productId)) mPurchaseMap.remove(productId);
    }

    /** Returns a list of all owned products IDs. */
    public List<String> getAllOwnedProductsIds() {
        return  new ArrayList<>(mPurchaseMap.keySet());
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(mPurchaseMap.values());
    }

    public void addProductDetails(ProductDetails productDetails) {
        mProductDetailsMap.put(productDetails.getProductId(), productDetails);
    }

    public void addSkuDetails(SkuDetails skuDetails) {
        mSkuMap.put(skuDetails.getSku(), skuDetails);
    }

    public void addPurchase(Purchase purchase) {
        // A purchase is stored only under its first product id; a later purchase of the same id
        // replaces the earlier one.
        mPurchaseMap.put(purchase.getSkus().get(0), purchase);
    }
}
