/*
 * Publishes the bound OpenVPNService instance in the static MainActivity.mVPNService and clears it
 * when the binding drops.
 */
package lorredor.vpn

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

import de.blinkt.openvpn.core.OpenVPNService

/**
 * MainActivity's binding to OpenVPNService. The service is kept in MainActivity.mVPNService, so
 * stopVpn can reach its management interface.
 */
class MainConnection : ServiceConnection {
    override fun onServiceConnected(className: ComponentName, service: IBinder) {
        // Bound to OpenVPNService, cast the IBinder and get the service instance
        val binder = service as OpenVPNService.LocalBinder
        MainActivity.mVPNService = binder.service
    }

    override fun onServiceDisconnected(arg0: ComponentName) {
        // Cleared on disconnect, so readers get null rather than a service that is gone.
        MainActivity.mVPNService = null
    }
}
