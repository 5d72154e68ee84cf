// Stand-in for the Play billing product details listener: answers
// onSkuDetailsResponse(int, List<SkuDetails>).
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {

    void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList);
}
