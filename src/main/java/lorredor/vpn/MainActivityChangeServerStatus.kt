/*
 * Maps Hydra's reported state onto what MainActivity shows for the VPN status.
 */
package lorredor.vpn

import com.anchorfree.hydrasdk.callbacks.Callback
import com.anchorfree.hydrasdk.exceptions.HydraException
import com.anchorfree.hydrasdk.vpnservice.VPNState

/**
 * The Callback<VPNState> of MainActivity.changeServerStatus, which every OpenVPN status broadcast
 * reaches while Hydra is logged in. A Hydra connection (connected or connecting) is shown through
 * updateUI; with Hydra idle, or its state unknown, the status is OpenVPN's and is shown as
 * changeServerStatus shows it without Hydra.
 */
class MainActivityChangeServerStatus(private val activity: MainActivity) : Callback<VPNState> {

    override fun success(state: VPNState) {
        // Any state other than IDLE and CONNECTED, such as connecting, goes straight to updateUI.
        when (state) {
            VPNState.IDLE -> activity.showOpenVpnStatus()
            VPNState.CONNECTED -> {
                // connectedHydra is only set here, on CONNECTED; the other states leave it as it
                // was.
                activity.connectedHydra = true
                activity.updateUI()
            }
            else -> activity.updateUI()
        }
    }

    override fun failure(e: HydraException) {
        // A failed state query is treated like IDLE.
        activity.showOpenVpnStatus()
    }
}
