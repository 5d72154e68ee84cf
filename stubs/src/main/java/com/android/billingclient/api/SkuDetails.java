// Stand-in for Play billing product details: answers getSku() and getDescription() for a product
// that querySkuDetailsAsync was asked about.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    /**
     * This is made-up text, while the real class returns the product's description from the store.
     */
    public String getDescription() {
        return "Stand-in product " + sku;
    }
}
