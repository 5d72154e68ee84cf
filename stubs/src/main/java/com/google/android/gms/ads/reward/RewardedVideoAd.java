// Stand-in for the Google Mobile Ads rewarded video: loadAd reports onRewardedVideoAdLoaded
// (isLoaded turns true) when a fill is left (MobileAds.fillAds), else
// onRewardedVideoAdFailedToLoad (isLoaded stays false). show() on a loaded video reports opened,
// rewarded and closed, and the video is no longer loaded. The listener is read when each
// callback is delivered, so one set just after loadAd still hears the result.
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

public class RewardedVideoAd {
    /** Error code reported by a load that does not fill. */
    private static final int NO_FILL = 3;

    private RewardedVideoAdListener rewardedVideoAdListener;
    private boolean loaded;

    public RewardedVideoAd() {
    }

    public RewardedVideoAdListener getRewardedVideoAdListener() {
        return rewardedVideoAdListener;
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.rewardedVideoAdListener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        final boolean filled = MobileAds.takeFill();
        MobileAds.post(() -> {
            loaded = filled;
            RewardedVideoAdListener listener = rewardedVideoAdListener;
            if (listener == null) {
                return;
            }
            if (filled) {
                listener.onRewardedVideoAdLoaded();
            } else {
                listener.onRewardedVideoAdFailedToLoad(NO_FILL);
            }
        });
    }

    /**
     * Only opened, rewarded and closed are reported, so onRewardedVideoStarted and
     * onRewardedVideoCompleted, which a real video also reports, are never called.
     */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        MobileAds.post(() -> {
            RewardedVideoAdListener listener = rewardedVideoAdListener;
            if (listener != null) {
                listener.onRewardedVideoAdOpened();
            }
        });
        MobileAds.post(() -> {
            RewardedVideoAdListener listener = rewardedVideoAdListener;
            if (listener != null) {
                listener.onRewarded(new RewardItem());
            }
        });
        MobileAds.post(() -> {
            RewardedVideoAdListener listener = rewardedVideoAdListener;
            if (listener != null) {
                listener.onRewardedVideoAdClosed();
            }
        });
    }
}
