/*
 * Acts on the server chosen by MainActivityRandomInCountryRunnable, on the UI thread: either it
 * shows the not-available dialog or it starts the connection.
 */
package lorredor.vpn

import lorredor.vpn.utils.LogUtils

import com.freevpnhotspot.maxvpn.R
import com.renveto.easyvpnfree.model.Country
import com.renveto.easyvpnfree.model.Server

import kotlinx.android.synthetic.main.activity_main.*

/**
 * The UI-thread half of MainActivity.randomConnectInCountry. A null server means the country has
 * no server left, which shows the busy dialog; otherwise the connection to the server starts.
 */
class MainActivityRandomInCountryUiRunnable(private val server: Server?, private val activity: MainActivity, private val country: Country, private val vip: Boolean) : Runnable {
    override fun run() {
        // vip is used only in the log line; the dialog receives only the country.
        if (server == null) {
            LogUtils.d("No server in ${country.countryCode} (vip = $vip)")
            activity.showDialogNotAvailable(country)
            return
        }
        // Same steps as a random connect: newConnecting, then the connecting label, then
        // prepareVpn.
        activity.newConnecting(server, true, true)
        activity.tv_ip_info.text = activity.getString(R.string.connecting)
        activity.prepareVpn()
    }
}
