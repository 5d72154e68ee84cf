/*
 * A CountDownTimer that logs each tick and, when it runs out, replaces a VPN attempt that never
 * became active.
 */
package lorredor.vpn

import android.os.CountDownTimer

import lorredor.vpn.utils.LogUtils

import de.blinkt.openvpn.core.VpnStatus

/**
 * The automatic switching: started when a VPN attempt starts and cancelled by releaseTimer once
 * the tunnel is up or the user disconnects. When it runs out first, the attempt is dropped and
 * another server is tried, in the selected country when there is one, else at random.
 */
class WaitConnectionCountDown(private val activity: MainActivity, millisInFuture: Long, interval: Long) : CountDownTimer(millisInFuture, interval) {
    override fun onTick(millisUntilFinished: Long) {
        // Logs whole seconds left, e.g. 29500 ms prints 29.
        LogUtils.d("WaitConnectionCountDown: ${millisUntilFinished / 1000}")
    }

    override fun onFinish() {
        LogUtils.d("WaitConnectionCountDown finished, active = ${VpnStatus.isVPNActive()}")
        // A tunnel that is active at the end means the attempt worked, so no switch happens.
        if (VpnStatus.isVPNActive()) return

        // The stale attempt is stopped before the next one starts.
        activity.stopVpn()
        val country = activity.selectedCountry
        if (country != null) {
            // The super VIP choice of the last selection is carried into the retry.
            activity.randomConnectInCountry(country, activity.selectedSuperVip)
        } else {
            activity.randomConnect()
        }
    }
}
