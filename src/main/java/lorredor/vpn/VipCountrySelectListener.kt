/*
 * Handles a tap on a VIP country. It stores the country on the activity and logs it, then shows a
 * loaded rewarded video, otherwise a loaded interstitial. With neither loaded, it returns the
 * country as JSON under "country_vip" at once.
 */
package lorredor.vpn

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import lorredor.vpn.custom.ListCountryVipAdapter

import com.anchorfree.hydrasdk.api.data.Country
import com.google.gson.Gson

class VipCountrySelectListener(private val task: CheckShowVipCountryTask) : ListCountryVipAdapter.OnCountryVipSelect {
    override fun onCountryVipSelect(country: Country) {
        // Must be set before an ad is shown, because the activity's ad callbacks return nothing
        // while it is null.
        task.activity.vipCountrySelected = country
        task.activity.logEvent("Use_Vip_Country", Bundle().apply { putString("country", country.country) })
        val rewardedVideoAd = task.activity.rewardedVideoAd
        if (rewardedVideoAd != null && rewardedVideoAd.isLoaded) {
            rewardedVideoAd.show()
        } else if (task.activity.popup?.isLoaded == true) {
            task.activity.popup?.show()
        } else {
            // return Vip Country
            val intent = Intent()
            intent.putExtra("country_vip", Gson().toJson(country))
            task.activity.setResult(Activity.RESULT_OK, intent)
            task.activity.onBackPressed()
        }
    }
}
