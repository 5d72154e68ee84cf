/*
 * Loads the VPN profile on a worker thread. Then, on the UI thread, it either starts the
 * connection with its timeout or resets the screen.
 */
package lorredor.vpn

import lorredor.vpn.utils.LogUtils

/**
 * Run on MainActivity.threadLoadProfile by prepareVpn. The profile of currentServer is parsed off
 * the UI thread; the VPN and the switching timer are started on it.
 */
class MainActivityPrepareVpn(private val activity: MainActivity) : Runnable {
    override fun run() {
        // Blocks this worker thread and returns whether the profile could be loaded.
        val loaded = activity.loadVpnProfile()
        // prepareVpn interrupts the previous thread when a newer attempt replaces it, so an
        // interrupted load starts nothing.
        if (Thread.currentThread().isInterrupted) return
        LogUtils.d("loadVpnProfile: $loaded")
        activity.runOnUiThread {
            if (loaded) {
                activity.startVpn()
                // Restarted for every attempt: a connection that is not up when it runs out moves
                // to another server.
                activity.releaseTimer()
                activity.waitConnectionCountDown.start()
            } else {
                // On failure the loading state is hidden, the shown location is refreshed, and the
                // user is asked to retry.
                activity.showLoading(false)
                activity.getLocationInfo()
                activity.makeToast("Can't load the server's configuration, please try again")
            }
        }
    }
}
