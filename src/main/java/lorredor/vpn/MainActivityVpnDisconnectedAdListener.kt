/*
 * Resumes a connect-button tap after its interstitial closes. It chooses between ending a session
 * and starting a random one, based on mustDisconnect and on the network state.
 */
package lorredor.vpn

import android.content.Intent

import lorredor.vpn.utils.ConnectionUtils
import lorredor.vpn.utils.LogUtils

import com.google.android.gms.ads.AdListener
import de.blinkt.openvpn.core.VpnStatus

/**
 * Interstitial shown by the connect button while the VPN is disconnected: once it is closed the next
 * ad is loaded and the click goes on as the no-ad fallback of that branch does.
 */
class MainActivityVpnDisconnectedAdListener(private val activity: MainActivity) : AdListener() {
    override fun onAdClosed() {
        super.onAdClosed()
        activity.getInterPopup()?.loadAd(activity.getAdRequest())
        // Reset before either branch, so a later randomConnectInCountry from
        // WaitConnectionCountDown passes false.
        activity.selectedSuperVip = false
        // When mustDisconnect is false, the user goes to DisconnectActivity, whose result comes
        // back under RC_DISCONNECT.
        if (!activity.mustDisconnect) {
            LogUtils.d("Click when disconnected ${VpnStatus.mLastLevel} - ${activity.mustDisconnect}")
            val intent = Intent(activity, DisconnectActivity::class.java)
            activity.logEvent(MainActivity.ACTION_DISCONNECT)
            activity.startActivityForResult(intent, MainActivity.RC_DISCONNECT)
        } else {
            // A server is picked only when a network is available; offline, the no-connection
            // dialog shows instead.
            if (ConnectionUtils.isConnected(activity)) {
                LogUtils.d("Click when disconnected ${VpnStatus.mLastLevel} - ${activity.mustDisconnect}")
                activity.logEvent(MainActivity.ACTION_CONNECT_RANDOM)
                activity.randomConnect()
            } else {
                activity.showDialogNoConnection()
            }
        }
    }
}
