// Stand-in for the Play billing client: a store that answers unpaid. startConnection reports
// setup OK (isReady turns true); querySkuDetailsAsync answers details for every product asked
// for; queryPurchaseHistoryAsync answers the recorded purchases (none unless a test called
// recordPurchase); launchBillingFlow returns OK and the flow ends with USER_CANCELED and no
// purchase, or, after recordPurchase, the next flow ends OK with the recorded purchase.
// Every callback is delivered on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    private static final List<Purchase> history = new ArrayList<>();
    private static Purchase nextFlowPurchase;

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static final class BillingResponse {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;

        private BillingResponse() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }

    /**
     * The context is ignored here, while the real client needs it to reach the Play Store billing
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Test hook (only tests call it): from now on the purchase history holds a purchase of sku,
     * and the next purchase flow ends OK with it.
     */
    public static void recordPurchase(String sku) {
        Purchase purchase = new Purchase(sku);
        synchronized (history) {
            history.add(purchase);
            nextFlowPurchase = purchase;
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        post(() -> {
            ready = true;
            listener.onBillingSetupFinished(BillingResponse.OK);
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            details.add(new SkuDetails(sku));
        }
        post(() -> listener.onSkuDetailsResponse(BillingResponse.OK, details));
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        List<Purchase> purchases;
        synchronized (history) {
            purchases = new ArrayList<>(history);
        }
        post(() -> listener.onPurchaseHistoryResponse(BillingResponse.OK, purchases));
    }

    /**
     * This stub never checks isReady and shows no purchase screen, while the real client answers
     * SERVICE_DISCONNECTED when it is not connected.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        Purchase purchase;
        synchronized (history) {
            purchase = nextFlowPurchase;
            nextFlowPurchase = null;
        }
        post(() -> {
            if (purchasesUpdatedListener == null) {
                return;
            }
            if (purchase != null) {
                List<Purchase> purchases = new ArrayList<>();
                purchases.add(purchase);
                purchasesUpdatedListener.onPurchasesUpdated(BillingResponse.OK, purchases);
            } else {
                purchasesUpdatedListener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
            }
        });
        return BillingResponse.OK;
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * A null listener is accepted here, while the real Builder.build throws
         * IllegalArgumentException when no purchases listener is set.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
