// Stand-in for the Google Mobile Ads reward: the item handed to
// RewardedVideoAdListener.onRewarded when a stand-in rewarded video is shown. It carries nothing.
package com.google.android.gms.ads.reward;

public class RewardItem {

    RewardItem() {
    }
}
