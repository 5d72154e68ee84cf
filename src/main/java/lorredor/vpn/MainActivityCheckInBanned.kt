package lorredor.vpn

import lorredor.vpn.utils.LogUtils
import lorredor.vpn.utils.PreferenceUtils

/**
 * Run by MainActivity.checkInBannedCountry. The stored country code (the current data saved by
 * getLocationInfo) decides the stored VIP permission: a recommended country gets "vip", an active one
 * "yes", any other "no". With no stored country nothing changes. App.onCreate reads the permission on
 * the next launch.
 */
class MainActivityCheckInBanned(
        private val activity: MainActivity,
        private val listCountryActive: MutableList<String>,
        private val listCountryRecommend: MutableList<String>
) : Runnable {
    override fun run() {
        val countryCode = PreferenceUtils.getCurrentCountryCode(activity)
        if (countryCode.isEmpty()) return

        val vipPermission = when {
            listCountryRecommend.any { it.equals(countryCode, true) } -> "vip"
            listCountryActive.any { it.equals(countryCode, true) } -> "yes"
            else -> "no"
        }
        LogUtils.d("CheckInBannedCountry: $countryCode -> $vipPermission")
        PreferenceUtils.saveVipPermission(activity, vipPermission)
    }
}
