/*
 * Holds back the random connection until the interstitial closes. It then requests the next ad,
 * logs ACTION_CONNECT_RANDOM and calls randomConnect.
 */
package lorredor.vpn

import com.google.android.gms.ads.AdListener

/**
 * Interstitial shown by the connect button while online: once it is closed the next ad is loaded and
 * a random server is connected, as the no-ad fallback of that branch does.
 */
class MainActivityRandomConnectAdListener(private val activity: MainActivity) : AdListener() {
    override fun onAdClosed() {
        super.onAdClosed()
        activity.getInterPopup()?.loadAd(activity.getAdRequest())
        activity.logEvent(MainActivity.ACTION_CONNECT_RANDOM)
        activity.randomConnect()
    }
}
