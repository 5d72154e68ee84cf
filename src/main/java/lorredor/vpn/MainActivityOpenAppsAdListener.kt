/*
 * Moves on to the app list only after the interstitial closes. It asks for the next ad first and
 * then starts ListAppActivity.
 */
package lorredor.vpn

import android.content.Intent

import com.google.android.gms.ads.AdListener

/**
 * Interstitial shown before the app list (bt_open_apps): once it is closed the next ad is loaded
 * and ListAppActivity opens.
 */
class MainActivityOpenAppsAdListener(private val activity: MainActivity) : AdListener() {
    override fun onAdClosed() {
        super.onAdClosed()
        activity.getInterPopup()?.loadAd(activity.getAdRequest())
        activity.startActivity(Intent(activity, ListAppActivity::class.java))
    }
}
