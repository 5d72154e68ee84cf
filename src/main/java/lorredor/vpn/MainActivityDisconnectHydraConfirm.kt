/*
 * Dialog button listener that holds the activity and, on click, first clears connectingHydra and
 * then calls disconnectFromVnp on it. The which index is ignored, so any button wired to it acts
 * the same.
 */
package lorredor.vpn

import android.content.DialogInterface

/** "Cancel connection" button of MainActivity.showDisconnectDialogHydra: stops the Hydra VPN. */
class MainActivityDisconnectHydraConfirm(private val activity: MainActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // A start still in progress then ends with an error, which MainActivityConnectHydraVpn
        // must take as this cancel, not as a failure to retry
        activity.connectingHydra = false
        activity.disconnectFromVnp()
    }
}
