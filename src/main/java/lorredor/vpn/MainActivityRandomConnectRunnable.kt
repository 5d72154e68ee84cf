/*
 * Picks a server off the UI thread, falling back to the local backups, then starts the connection
 * on the UI thread.
 */
package lorredor.vpn

import lorredor.vpn.utils.LogUtils

import com.freevpnhotspot.maxvpn.R

import kotlinx.android.synthetic.main.activity_main.*

/**
 * The worker-thread half of MainActivity.randomConnect. The database is read here, off the UI
 * thread; the connection itself is started on the UI thread.
 */
class MainActivityRandomConnectRunnable(private val activity: MainActivity) : Runnable {
    override fun run() {
        // A random stored server, else one of the local backup servers.
        var server = activity.getRandomServer()
        if (server == null) {
            server = activity.getRandomServerLocalBackup()
        }
        LogUtils.d("MainActivityRandomConnectRunnable server: ${server?.ip} - ${server?.countryLong}")
        // The lambda captures server after both lookups, so it sees whichever one succeeded.
        activity.runOnUiThread {
            // With no server at all, only a toast shows and no connection step runs.
            if (server == null) {
                activity.makeToast("No server found")
            }
            server?.let {
                // newConnecting and the connecting label come before prepareVpn, which starts the
                // profile load on its own thread.
                activity.newConnecting(it, true, true)
                activity.tv_ip_info.text = activity.getString(R.string.connecting)
                activity.prepareVpn()
            }
        }
    }
}
