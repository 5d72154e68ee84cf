/*
 * Runs one Hydra connection attempt as a state machine over the state Hydra reports. The retry
 * budget lives on MainActivity, so it lasts across attempts. Each retry creates a new instance
 * through activity.connectHydraVPN, and the last failure starts an OpenVPN selection thread.
 */
package lorredor.vpn

import lorredor.vpn.utils.LogUtils
import lorredor.vpn.utils.PreferenceUtils

import com.anchorfree.hydrasdk.HydraSdk
import com.anchorfree.hydrasdk.callbacks.Callback
import com.anchorfree.hydrasdk.callbacks.CompletableCallback
import com.anchorfree.hydrasdk.exceptions.HydraException
import com.anchorfree.hydrasdk.vpnservice.VPNState
import com.freevpnhotspot.maxvpn.R

import kotlinx.android.synthetic.main.activity_main.*

/**
 * The Callback<VPNState> of MainActivity.connectHydraVPN. Idle: starts the Hydra VPN for the
 * location. Connected to a location: stops it, then connects to this one. Connecting: shows it.
 * A failed attempt is counted; while connectHydraCount < MAX_CONNECT_HYDRA it is retried at a
 * random location (retryRandom) or the same one (retryInCountry); otherwise, or with neither flag,
 * the OpenVPN path takes over and handleError shows why.
 */
class MainActivityConnectHydraVpn(private val activity: MainActivity, private val countryData: CountryData,
                                  private val retryRandom: Boolean, private val retryInCountry: Boolean) : Callback<VPNState> {

    override fun success(state: VPNState) {
        LogUtils.d("connectHydraVPN ${countryData.code}: state = $state")
        when (state) {
            VPNState.IDLE -> startHydraVpn()
            // After the disconnect, connectHydraVPN asks for the state again with the same
            // arguments, so a new callback of this kind runs.
            VPNState.CONNECTED -> activity.disconnectFromVnp {
                activity.connectHydraVPN(countryData, retryRandom, retryInCountry)
            }
            else -> activity.updateUI()
        }
    }

    override fun failure(e: HydraException) {
        onConnectFailed(e)
    }

    private fun startHydraVpn() {
        // Set before startVPN so the cancel path can clear it while the attempt is still pending.
        activity.connectingHydra = true
        activity.showLoading(true)
        activity.tv_ip_info.text = activity.getString(R.string.connecting)
        HydraSdk.startVPN(countryData.code, object : CompletableCallback {
            override fun complete() {
                LogUtils.d("Hydra connected: ${countryData.code}")
                activity.connectingHydra = false
                activity.connectedHydra = true
                // Records the location that actually connected, a random one from a retry
                // included.
                activity.selectedVipCountry = countryData
                activity.resetFailedCount()
                activity.showLoading(false)
                activity.startUIUpdateTask()
            }

            override fun error(e: HydraException) {
                // disconnectFromVnp (the cancel dialog) has already ended this attempt
                if (!activity.connectingHydra) return
                activity.connectingHydra = false
                onConnectFailed(e)
            }
        })
    }

    private fun onConnectFailed(e: HydraException) {
        // The count lives on the activity, so it grows across retries, and a failed state query
        // counts too. With MAX_CONNECT_HYDRA of 3, failures 1 and 2 retry and the third goes to
        // OpenVPN.
        activity.connectHydraCount++
        LogUtils.d("Hydra failed ${countryData.code}: ${activity.connectHydraCount}/${activity.MAX_CONNECT_HYDRA} $e")
        if ((retryRandom || retryInCountry) && activity.connectHydraCount < activity.MAX_CONNECT_HYDRA) {
            // With both flags set, the random retry wins.
            val next = if (retryRandom) activity.generateRandomCountryData() else countryData
            // A random retry still stands for the country asked for, so the OpenVPN fallback keeps it
            next.ovpnCountry = countryData.ovpnCountry
            activity.connectHydraVPN(next, retryRandom, retryInCountry)
        } else {
            // OpenVPN is started before handleError reports the Hydra error.
            connectOpenVpn()
            activity.handleError(e)
        }
    }

    /**
     * The OpenVPN branch of randomConnect, or of randomConnectInCountry when the location stands
     * for a country. Calling those two would re-check their isHydraOk rule, which ignores
     * connectHydraCount, and go back to Hydra for ever when it holds.
     */
    private fun connectOpenVpn() {
        val country = countryData.ovpnCountry
        activity.numberOfCountryRetry++
        activity.threadSelectCountry?.interrupt()
        // The previous selection thread is interrupted first, then replaced by the new one started
        // below.
        activity.threadSelectCountry = if (country == null) {
            // A null OpenVPN country means any server: selectedCountry is cleared so no earlier
            // choice carries over to the random pick.
            activity.selectedCountry = null
            Thread(MainActivityRandomConnectRunnable(activity))
        } else {
            // Only the "vip" permission counts, in any case; "yes" gives false.
            val vip = PreferenceUtils.getVipPermission(activity).equals("vip", true)
            Thread(MainActivityRandomInCountryRunnable(activity, country, vip))
        }
        activity.threadSelectCountry?.start()
    }
}
