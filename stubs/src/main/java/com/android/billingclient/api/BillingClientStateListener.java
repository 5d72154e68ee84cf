// Stand-in for the Play billing connection listener: answers onBillingSetupFinished(int) and
// onBillingServiceDisconnected().
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
