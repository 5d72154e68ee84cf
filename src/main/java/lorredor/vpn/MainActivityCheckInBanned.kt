/*
 * Decides and stores the user's VIP permission from a country code, looking the code up online
 * only when none is stored.
 */
package lorredor.vpn

import lorredor.vpn.utils.ConnectionUtils
import lorredor.vpn.utils.LogUtils
import lorredor.vpn.utils.PreferenceUtils

import com.loopj.android.http.JsonHttpResponseHandler

import cz.msebera.android.httpclient.Header

import org.json.JSONObject

/**
 * Run by MainActivity.checkInBannedCountry. The user's country code decides the stored VIP permission:
 * a recommended country gets "vip", an active one "yes", any other "no". The code is the stored current
 * data, or, while none is stored (MainActivity.onCreate clears it), the location API's answer; without
 * either nothing changes. App.onCreate reads the permission on the next launch.
 */
class MainActivityCheckInBanned(
        private val activity: MainActivity,
        private val listCountryActive: MutableList<String>,
        private val listCountryRecommend: MutableList<String>
) : Runnable {
    override fun run() {
        val countryCode = PreferenceUtils.getCurrentCountryCode(activity)
        // A stored code wins, and no network request is made.
        if (countryCode.isNotEmpty()) {
            savePermission(countryCode)
        } else if (ConnectionUtils.isConnected(activity)) {
            ConnectionUtils.getLocationInfo(object : JsonHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, headers: Array<out Header>?, response: JSONObject?) {
                    // A null response or a missing countryCode key gives an empty string, and
                    // nothing is saved.
                    val code = response?.optString("countryCode").orEmpty()
                    if (code.isNotEmpty()) savePermission(code)
                }
            })
        }
    }

    private fun savePermission(countryCode: String) {
        val vipPermission = when {
            // The recommend list is checked first, so a code in both lists gets "vip"; matching
            // ignores case, so "us" matches "US".
            listCountryRecommend.any { it.equals(countryCode, true) } -> "vip"
            listCountryActive.any { it.equals(countryCode, true) } -> "yes"
            else -> "no"
        }
        LogUtils.d("CheckInBannedCountry: $countryCode -> $vipPermission")
        // Overwrites any permission saved before.
        PreferenceUtils.saveVipPermission(activity, vipPermission)
    }
}
