/*
 * Decides what a tap on the connect button does, using the Hydra state the SDK returns together
 * with OpenVPN's VpnStatus.
 */
package lorredor.vpn

import android.content.Intent

import lorredor.vpn.utils.LogUtils

import com.anchorfree.hydrasdk.callbacks.Callback
import com.anchorfree.hydrasdk.exceptions.HydraException
import com.anchorfree.hydrasdk.vpnservice.VPNState

import de.blinkt.openvpn.core.VpnStatus

/**
 * The Callback<VPNState> of the connect button while Hydra is logged in. Connected or connecting
 * through Hydra: the cancel dialog. Idle: an OpenVPN connection that is up or coming up goes to
 * DisconnectActivity as without Hydra; otherwise a random connection starts.
 */
class MainActivityOnClickVpnState(private val activity: MainActivity) : Callback<VPNState> {

    override fun success(state: VPNState) {
        LogUtils.d("Click when Hydra $state, OpenVPN ${VpnStatus.mLastLevel}")
        // Every state but IDLE, connecting ones included, leads to the Hydra cancel dialog.
        when (state) {
            VPNState.IDLE -> {
                // Hydra is idle here, so a tap on an OpenVPN tunnel that is active or still
                // connecting ends it through DisconnectActivity, whose result returns with
                // RC_DISCONNECT.
                if (VpnStatus.isVPNActive() || VpnStatus.isVPNConnecting()) {
                    activity.logEvent(MainActivity.ACTION_DISCONNECT)
                    activity.startActivityForResult(Intent(activity, DisconnectActivity::class.java), MainActivity.RC_DISCONNECT)
                } else {
                    activity.logEvent(MainActivity.ACTION_CONNECT_RANDOM)
                    activity.randomConnect()
                }
            }
            else -> activity.showDisconnectDialogHydra()
        }
    }

    override fun failure(e: HydraException) {
        // A failed state query goes to handleError, and no connect or disconnect step runs.
        activity.handleError(e)
    }
}
