/*
 * Moves the country query off the UI thread, then hands the result to ListCountryActivity's views.
 */
package lorredor.vpn

import android.view.View

import com.renveto.easyvpnfree.model.Country

import kotlinx.android.synthetic.main.activity_list_country.*

/**
 * Run on a worker thread by ListCountryActivity.getListCountry: reads the countries that have
 * servers, then on the UI thread fills the list, hides the spinner and opens the search.
 */
class GetListCountryTask(private val activity: ListCountryActivity) : Runnable {
    override fun run() {
        // Without a DBHelper the list is empty, but the loading still ends.
        val listCountry: ArrayList<Country> = BaseActivity.dbHelper?.uniqueCountries ?: ArrayList()
        // The views may only be touched on the UI thread.
        activity.runOnUiThread {
            // The adapter shows the full list itself, as an empty search box does.
            activity.listTotalCountry = listCountry
            activity.listCountryAdapter?.listCountry = listCountry
            activity.listCountryAdapter?.notifyDataSetChanged()
            activity.pb_loading?.visibility = View.GONE
            // Search turns on last, once the list it filters is in place.
            activity.canSearch = true
        }
    }
}
