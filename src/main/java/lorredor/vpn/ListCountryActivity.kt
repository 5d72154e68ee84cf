/*
 * Lets the user pick a server country and hands it back to the calling activity as the result.
 * createView builds the list and its search filter, wires the clicks, loads the banner ad and
 * starts fetching countries on a background thread. If Hydra is initialised, it also prepares the
 * VIP countries. A normal pick returns a Parcelable under "country", and a VIP pick returns the
 * country as JSON under "country_vip". The VIP result comes either at once or after a rewarded or
 * interstitial ad ends, and both ad listeners read vipCountrySelected for it.
 */
package lorredor.vpn

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import lorredor.vpn.custom.ListCountryAdapter
import lorredor.vpn.utils.DeviceUtils
import lorredor.vpn.utils.LogUtils
import lorredor.vpn.utils.PreferenceUtils

import com.anchorfree.hydrasdk.HydraSdk
import com.anchorfree.hydrasdk.api.data.Country as HydraCountry
import com.freevpnhotspot.maxvpn.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.google.gson.Gson
import com.renveto.easyvpnfree.App
import com.renveto.easyvpnfree.model.Country

import kotlinx.android.synthetic.main.activity_list_country.*

class ListCountryActivity : BaseActivity(), View.OnClickListener {
    var listCountryAdapter: ListCountryAdapter? = null
    // Full unfiltered list that the search filter reads; while it is null, typing in the search
    // field changes nothing.
    var listTotalCountry: ArrayList<Country>? = null
    var listVipCountry: ArrayList<HydraCountry> = ArrayList()
    // The search field is revealed only while this is true.
    var canSearch: Boolean = false
    // Set by the VIP select listener before an ad is shown; the ad callbacks return no result
    // while it is null.
    var vipCountrySelected: HydraCountry? = null
    var popup: InterstitialAd? = null
    var rewardedVideoAd: RewardedVideoAd? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_list_country
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.cancel -> {
                // Hides the keyboard first when the search field is open, so it does not stay on
                // screen after leaving.
                if (etSearch.visibility == View.VISIBLE) {
                    DeviceUtils.hideKeyboard(this, etSearch)
                }
                onBackPressed()
            }
            R.id.search -> {
                if (canSearch) {
                    etSearch?.visibility = View.VISIBLE
                    etSearch?.requestFocus()
                    DeviceUtils.showKeyboard(this)
                }
            }
            R.id.btClose -> {
                rlPopup?.visibility = View.GONE
            }
            // Either view of the house-ad overlay opens the store listing, then hides the overlay.
            R.id.rlHouseAds, R.id.ivPopup -> {
                logEvent("click_inter_house_ads")
                DeviceUtils.openAppInStore(this, "com.freevpnhotspot.quoter")
                rlPopup?.visibility = View.GONE
            }
        }
    }

    fun initAds() {
        // With remove-ads purchased, the banner is hidden and no request is made.
        if (PreferenceUtils.isPurchasedRemoveAds(this)) {
            bannerLarge?.visibility = View.GONE
        } else {
            bannerLarge?.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    bannerLarge?.visibility = View.VISIBLE
                    // A loaded banner replaces the house ad, and a failed one shows the house ad
                    // in its place.
                    rlHouseAds?.visibility = View.GONE
                    logEvent("Ads_Large_Success")
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                    super.onAdFailedToLoad(errorCode)
                    LogUtils.d("Large Ads fail $errorCode")
                    logEvent("Ads_Large_Failed")
                    rlHouseAds?.visibility = View.VISIBLE
                }
            }
            bannerLarge?.loadAd(getAdRequest())
        }
    }

    override fun createView() {
        rv_list_country.layoutManager = LinearLayoutManager(this)
        listCountryAdapter = ListCountryAdapter(ArrayList())
        listCountryAdapter?.onCountrySelect = object : ListCountryAdapter.OnCountrySelect {
            override fun onCountrySelect(country: Country?) {
                val intent = Intent()
                // onBackPressed below only hides the popup overlay when it is visible, so the
                // activity then stays open with the result already set.
                intent.putExtra("country", country as Parcelable?)
                setResult(Activity.RESULT_OK, intent)
                onBackPressed()
            }
        }
        rv_list_country.adapter = listCountryAdapter

        cancel.setOnClickListener(this)
        btClose.setOnClickListener(this)
        ivPopup.setOnClickListener(this)
        rlHouseAds.setOnClickListener(this)
        search.setOnClickListener(this)
        if (intent?.getBooleanExtra("show_ads", false) == true) {
            showHouseAdsInter()
        }

        etSearch?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (listTotalCountry == null) {
                    return
                }
                // Matching is a case-insensitive substring test, so "ger" keeps "Germany". Empty
                // text restores the full list itself, and any other text builds a new list,
                // leaving listTotalCountry untouched.
                val text = etSearch?.text?.toString() ?: return
                if (text.isEmpty()) {
                    listCountryAdapter?.listCountry = listTotalCountry
                } else {
                    listCountryAdapter?.listCountry = ArrayList<Country>().also {
                        for (country in listTotalCountry!!) {
                            if (country.countryName.contains(text, true)) {
                                it.add(country)
                            }
                        }
                    }
                }
                listCountryAdapter?.notifyDataSetChanged()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        initAds()
        getListCountry()
        if ((application as App).isInitHydra()) {
            checkShowVipCountry()
        }
    }

    private fun checkShowVipCountry() {
        val vipPermission = PreferenceUtils.getVipPermission(this)
        // Either "yes" or "vip" counts as VIP, in any case, so "VIP" qualifies and "no" does not.
        val isVip = vipPermission.equals("yes", true) || vipPermission.equals("vip", true)
        val isRegister = HydraSdk.isLoggedIn()
        // Appends rather than replaces, so each call adds the stored VIP list again.
        listVipCountry.addAll(PreferenceUtils.getListVipCountryData(this))
        runOnUiThread(CheckShowVipCountryTask(this, isVip, isRegister))
    }

    fun getListCountry() {
        pb_loading?.visibility = View.VISIBLE
        // The country fetch runs off the main thread while the progress bar shows.
        Thread(GetListCountryTask(this)).start()
    }

    override fun onBackPressed() {
        // Back first closes a visible popup overlay and consumes the press, and only otherwise
        // leaves the activity.
        rlPopup?.run {
            if (visibility == View.VISIBLE) {
                visibility = View.GONE
                return
            }
        }
        super.onBackPressed()
    }

    override fun onPause() {
        super.onPause()
        if (etSearch.visibility == View.VISIBLE) {
            DeviceUtils.hideKeyboard(this, etSearch)
        }
    }

    fun showHouseAdsInter() {
    }

    fun loadRewardeAds() {
        // No ads are prepared for users who removed them, so the VIP listener finds neither ad
        // loaded and returns the country at once.
        if (PreferenceUtils.isPurchasedRemoveAds(this)) {
            return
        }
        popup = InterstitialAd(this)
        popup?.adUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID"
        popup?.adListener = object : AdListener() {
            override fun onAdClosed() {
                super.onAdClosed()
                if (vipCountrySelected == null) {
                    return
                }
                // Once a VIP country is chosen, closing the interstitial returns it. The rewarded
                // ad is requested again first.
                rewardedVideoAd?.loadAd("YOUR_REWARDED_AD_UNIT_ID", getAdRequest())
                val intent = Intent()
                intent.putExtra("country_vip", Gson().toJson(vipCountrySelected))
                setResult(Activity.RESULT_OK, intent)
                onBackPressed()
            }
        }
        popup?.loadAd(getAdRequest())

        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this)
        rewardedVideoAd?.loadAd("YOUR_REWARDED_AD_UNIT_ID", getAdRequest())
        rewardedVideoAd?.rewardedVideoAdListener = object : RewardedVideoAdListener {
            override fun onRewardedVideoAdLeftApplication() {
            }

            override fun onRewardedVideoAdClosed() {
            }

            // Only an earned reward returns the VIP country, so closing the video early sends no
            // result.
            override fun onRewarded(p0: RewardItem?) {
                if (vipCountrySelected == null) {
                    return
                }
                rewardedVideoAd?.loadAd("YOUR_REWARDED_AD_UNIT_ID", getAdRequest())
                val intent = Intent()
                intent.putExtra("country_vip", Gson().toJson(vipCountrySelected))
                setResult(Activity.RESULT_OK, intent)
                onBackPressed()
            }

            override fun onRewardedVideoAdLoaded() {
                logEvent("REWARDED_AD_LOAD_SUCCESS")
            }

            override fun onRewardedVideoAdOpened() {
            }

            override fun onRewardedVideoStarted() {
            }

            override fun onRewardedVideoAdFailedToLoad(p0: Int) {
                logEvent("REWARDED_AD_LOAD_FAILED")
            }

            override fun onRewardedVideoCompleted() {
            }
        }
    }

    fun checkShowPremiumServer() {
        // inBackground comes from BaseActivity, and no dialog is shown while it is set.
        if (inBackground) {
            return
        }
        if (!PreferenceUtils.isShowDescriptionPremiumServers(this)) {
            AlertDialog.Builder(this)
                    .setTitle(R.string.premium_server_available)
                    .setMessage(R.string.premium_server_description)
                    .setPositiveButton(R.string.ok) { _, _ -> }
                    .show()

            // The preference is set right after the first showing, so the description appears only
            // once.
            PreferenceUtils.setShowDescriptionPremiumServers(this)
        }
    }
}
