package lorredor.vpn

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.tabs.TabLayout
import com.renveto.easyvpnfree.R

/**
 * Switches between the two country lists. Tab 0 shows rv_list_country and hides
 * rv_list_country_vip, and tab 1 does the reverse. Any other position, and any reselect or
 * unselect, leaves both alone, and a view not found by id is skipped.
 */
class VipTabSelectedListener(private val task: CheckShowVipCountryTask) : TabLayout.OnTabSelectedListener {
    override fun onTabReselected(tab: TabLayout.Tab?) {}

    override fun onTabUnselected(tab: TabLayout.Tab?) {}

    override fun onTabSelected(tab: TabLayout.Tab?) {
        if (tab?.position == 0) {
            task.activity.findViewById<RecyclerView>(R.id.rv_list_country)?.visibility = View.VISIBLE
            task.activity.findViewById<RecyclerView>(R.id.rv_list_country_vip)?.visibility = View.GONE
        } else if (tab?.position == 1) {
            task.activity.findViewById<RecyclerView>(R.id.rv_list_country)?.visibility = View.GONE
            task.activity.findViewById<RecyclerView>(R.id.rv_list_country_vip)?.visibility = View.VISIBLE
        }
    }
}
