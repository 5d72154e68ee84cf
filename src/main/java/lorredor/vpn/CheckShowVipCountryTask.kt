/*
 * Configures ListCountryActivity's tab bar and VIP country list from state the activity already
 * holds, in one pass on the UI thread.
 */
package lorredor.vpn

import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import lorredor.vpn.custom.ListCountryVipAdapter

import com.freevpnhotspot.maxvpn.R

import kotlinx.android.synthetic.main.activity_list_country.*

/**
 * Run by ListCountryActivity.checkShowVipCountry on the UI thread. With Hydra logged in
 * (isRegister) and a stored VIP list, shows the standard / VIP tabs (VipTabSelectedListener) and
 * fills rv_list_country_vip (VipCountrySelectListener returns a pick), loads the rewarded ads that
 * a pick may show first, and shows the premium notice. Otherwise the tabs stay hidden.
 * isVip (VIP permission "yes" or "vip") does not change what is shown.
 */
class CheckShowVipCountryTask(val activity: ListCountryActivity, val isVip: Boolean, val isRegister: Boolean) : Runnable {
    override fun run() {
        val tabLayout = activity.tabLayout
        // Either condition alone hides the tabs and returns before any list, ad or notice is set
        // up.
        if (activity.listVipCountry.isEmpty() || !isRegister) {
            tabLayout.visibility = View.GONE
            return
        }

        tabLayout.visibility = View.VISIBLE
        // Clearing first keeps a repeated run from adding the two tabs again.
        tabLayout.removeAllTabs()
        tabLayout.addTab(tabLayout.newTab().setText(R.string.hydra_tab_standard))
        tabLayout.addTab(tabLayout.newTab().setText(R.string.hydra_tab_vip))
        tabLayout.addOnTabSelectedListener(VipTabSelectedListener(this))

        val rvListCountryVip = activity.rv_list_country_vip
        // The layout manager is set before the adapter, since a RecyclerView without one lays out
        // no rows.
        rvListCountryVip.layoutManager = LinearLayoutManager(activity)
        val adapter = ListCountryVipAdapter(activity.listVipCountry)
        adapter.onCountryVipSelect = VipCountrySelectListener(this)
        rvListCountryVip.adapter = adapter

        // Ads and the premium notice come only after the list is ready, and only on this branch.
        activity.loadRewardeAds()
        activity.checkShowPremiumServer()
    }
}
