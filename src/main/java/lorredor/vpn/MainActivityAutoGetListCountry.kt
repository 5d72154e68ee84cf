/*
 * Stores the outcome of Hydra's asynchronous country request on MainActivity.
 */
package lorredor.vpn

import lorredor.vpn.utils.LogUtils
import lorredor.vpn.utils.PreferenceUtils

import com.anchorfree.hydrasdk.api.data.Country
import com.anchorfree.hydrasdk.callbacks.Callback
import com.anchorfree.hydrasdk.exceptions.HydraException

/**
 * The Callback of MainActivity.autoGetListCountry: keeps Hydra's locations in listCountryData and
 * in the preferences. Either way the loading is over; on failure the stored list stays.
 */
class MainActivityAutoGetListCountry(private val activity: MainActivity) : Callback<List<Country>> {

    override fun success(countries: List<Country>) {
        LogUtils.d("Hydra countries: ${countries.size}")
        // Clearing and refilling in place replaces the list for every holder of it; an empty
        // answer leaves it, and the stored copy, empty.
        activity.listCountryData.clear()
        activity.listCountryData.addAll(countries)
        PreferenceUtils.setListVipCountryData(activity, countries)
        activity.isLoadingCountries = false
    }

    override fun failure(e: HydraException) {
        LogUtils.d("Hydra countries failed: $e")
        // The flag is reset on both paths, so it never stays set after an answer.
        activity.isLoadingCountries = false
    }
}
