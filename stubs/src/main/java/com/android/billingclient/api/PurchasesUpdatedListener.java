// Stand-in for the Play billing purchase listener: answers onPurchasesUpdated(int, List<Purchase>),
// called when a purchase flow ends.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
