/*
 * Chooses a server in the given country on a worker thread, trying one of three database tables
 * first, and passes the result, null included, to MainActivityRandomInCountryUiRunnable on the UI
 * thread.
 */
package lorredor.vpn

import lorredor.vpn.utils.LogUtils

import com.renveto.easyvpnfree.model.Country
import com.renveto.easyvpnfree.model.Server

/**
 * The worker-thread half of MainActivity.randomConnectInCountry: picks a random server of the
 * country from the database, then hands it (or null) to MainActivityRandomInCountryUiRunnable on
 * the UI thread.
 */
class MainActivityRandomInCountryRunnable(private val activity: MainActivity, private val country: Country, private val vip: Boolean) : Runnable {
    override fun run() {
        var server: Server? = null

        // Countries of the local backup come from the VIP table; otherwise the super VIP table for
        // VIP users and the plain one for the others. The plain table is the last resort.
        if (BaseActivity.listCountryExist.contains(country.countryCode.toString())) {
            // countryCode is matched as a string against BaseActivity.listCountryExist. Because
            // dbHelper is nullable, a missing helper leaves server null at every step.
            server = BaseActivity.dbHelper?.getRandomServerFromCountryVip2(country)
        } else {
            if (vip) {
                server = BaseActivity.dbHelper?.getRandomServerFromCountrySuperVip(country)
            } else {
                server = BaseActivity.dbHelper?.getRandomServerFromCountry(country)
            }
        }
        // A null from any earlier step ends here; for non-VIP users outside the backup list, this
        // is a second random pick from the same table.
        if (server == null) server = BaseActivity.dbHelper?.getRandomServerFromCountry(country)
        LogUtils.d("MainActivityRandomInCountryRunnable ${country.countryCode}: ${server?.ip}")
        // A null server is still posted, and the UI side turns it into the not-available dialog.
        activity.runOnUiThread(MainActivityRandomInCountryUiRunnable(server, activity, country, vip))
    }
}
