/*
 * Reacts to interstitial load events by resetting or raising the activity's failure counter, and
 * reloads through getInterPopup with a fresh getAdRequest.
 */
package lorredor.vpn

import lorredor.vpn.utils.LogUtils

import com.google.android.gms.ads.AdListener

/**
 * Listener of the interstitial loaded by MainActivity.loadInterAds. A failed load is retried while
 * the activity allows it (enableAdsRetry, at most maxAdsRetry times); a closed ad loads the next one.
 */
class MainActivityLoadInterAdListener(private val activity: MainActivity) : AdListener() {
    override fun onAdLoaded() {
        super.onAdLoaded()
        LogUtils.d("AdPreLoad: Loaded from MainActivity")
        // A success resets the count, so each new run of failures gets the full number of retries.
        activity.countAdsFailed = 0
    }

    override fun onAdFailedToLoad(p0: Int) {
        super.onAdFailedToLoad(p0)
        LogUtils.d("AdPreLoad: Failed from MainActivity: $p0")
        // With maxAdsRetry 3, counts 0, 1 and 2 each retry; at the fourth failure the count is 3
        // and loading stops.
        if (activity.enableAdsRetry && activity.countAdsFailed < activity.maxAdsRetry) {
            activity.countAdsFailed++
            activity.getInterPopup()?.loadAd(activity.getAdRequest())
        }
    }

    override fun onAdClosed() {
        super.onAdClosed()
        // Loading again on close keeps an ad ready for the next show.
        activity.getInterPopup()?.loadAd(activity.getAdRequest())
    }
}
