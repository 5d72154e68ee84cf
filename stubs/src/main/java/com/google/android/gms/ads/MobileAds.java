// Stand-in for the Google Mobile Ads entry point: answers initialize(Context, String) (does
// nothing) and getRewardedVideoAdInstance(Context). It also holds the stand-in ad service's
// fill count: no ad fills unless a test calls fillAds(n), after which the next n loads fill.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public final class MobileAds {
    /** Error code reported by a load that does not fill. */
    static final int NO_FILL = 3;

    private static int fillsLeft = 0;

    private MobileAds() {
    }

    /**
     * This does nothing, while the real call starts the Mobile Ads SDK.
     */
    public static void initialize(Context context, String applicationId) {
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd();
    }

    /** Test hook: the next n loads (banner, interstitial, rewarded video or native ad) fill. */
    public static synchronized void fillAds(int n) {
        fillsLeft = n;
    }

    /**
     * Used by the stand-in ad classes: true when this load fills (one fill is used up), false
     * when it reports onAdFailedToLoad.
     */
    public static synchronized boolean takeFill() {
        if (fillsLeft > 0) {
            fillsLeft--;
            return true;
        }
        return false;
    }

    /** Used by the stand-in banner and interstitial: reports a load's result to the listener. */
    static void reportLoad(AdListener listener, boolean filled) {
        if (listener == null) {
            return;
        }
        if (filled) {
            listener.onAdLoaded();
        } else {
            listener.onAdFailedToLoad(NO_FILL);
        }
    }

    /** Used by the stand-in ad classes: delivers a callback on the main looper. */
    public static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
