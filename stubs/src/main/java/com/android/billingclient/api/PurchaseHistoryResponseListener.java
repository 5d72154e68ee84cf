// Stand-in for the Play billing purchase history listener: answers
// onPurchaseHistoryResponse(int, List<Purchase>).
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {

    void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList);
}
