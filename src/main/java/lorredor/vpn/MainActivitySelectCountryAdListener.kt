/*
 * Defers opening the country list until the interstitial closes, using the list handed over at
 * construction.
 */
package lorredor.vpn

import com.google.android.gms.ads.AdListener
import com.renveto.easyvpnfree.model.Country

import java.util.ArrayList

/**
 * Interstitial shown before the country list (bt_select_country): once it is closed the next ad is
 * loaded and the country list opens.
 */
class MainActivitySelectCountryAdListener(private val activity: MainActivity, private val listCountry: ArrayList<Country>) : AdListener() {
    override fun onAdClosed() {
        super.onAdClosed()
        activity.getInterPopup()?.loadAd(activity.getAdRequest())
        // Shows the list captured when the listener was created, not one read again at close.
        activity.showListCountry(listCountry, true)
    }
}
