// Stand-in for the Google Mobile Ads interstitial: loadAd reports onAdLoaded (isLoaded turns
// true) when a fill is left (MobileAds.fillAds), else onAdFailedToLoad (isLoaded stays false).
// show() on a loaded ad reports onAdOpened then onAdClosed, and the ad is no longer loaded.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener adListener;
    private String adUnitId;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * The ad unit id is not checked, while the real InterstitialAd throws IllegalStateException
     * when it is unset before loadAd.
     */
    public void loadAd(AdRequest request) {
        final boolean filled = MobileAds.takeFill();
        MobileAds.post(() -> {
            loaded = filled;
            MobileAds.reportLoad(adListener, filled);
        });
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        MobileAds.post(() -> {
            AdListener listener = adListener;
            if (listener != null) {
                listener.onAdOpened();
            }
        });
        MobileAds.post(() -> {
            AdListener listener = adListener;
            if (listener != null) {
                listener.onAdClosed();
            }
        });
    }
}
