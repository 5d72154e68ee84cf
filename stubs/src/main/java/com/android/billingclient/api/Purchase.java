// Stand-in for a Play billing purchase: answers getSku(). Only BillingClient.recordPurchase
// (a test hook) makes one.
package com.android.billingclient.api;

public class Purchase {
    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
