// Stand-in for the Google Mobile Ads listener: answers the ad callbacks that the app's
// AdView, InterstitialAd and AdLoader callers override. Every method is empty by default.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }

    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClicked() {
    }
}
