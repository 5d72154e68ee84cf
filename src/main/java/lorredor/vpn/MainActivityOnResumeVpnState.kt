/*
 * Restores the main screen after a resume, based on the Hydra state the SDK reports.
 */
package lorredor.vpn

import com.anchorfree.hydrasdk.callbacks.Callback
import com.anchorfree.hydrasdk.exceptions.HydraException
import com.anchorfree.hydrasdk.vpnservice.VPNState

import de.blinkt.openvpn.core.VpnStatus

/**
 * The Callback<VPNState> of MainActivity.onResume: shows the Hydra state through updateUI and, when
 * connected, restarts the UI update task. Idle with no OpenVPN connection shows GO and leaves the
 * location to getLocationInfo; an OpenVPN connection that is up or coming up is left to
 * changeServerStatus.
 */
class MainActivityOnResumeVpnState(private val activity: MainActivity) : Callback<VPNState> {

    override fun success(state: VPNState) {
        when (state) {
            VPNState.CONNECTED -> {
                activity.connectedHydra = true
                activity.startUIUpdateTask()
            }
            // If OpenVPN is not disconnected, this branch does nothing.
            VPNState.IDLE -> if (VpnStatus.isVPNDisconnected()) activity.showLoading(false)
            else -> activity.updateUI()
        }
    }

    /**
     * A failed query is ignored, and the screen stays as it was.
     */
    override fun failure(e: HydraException) {
    }
}
