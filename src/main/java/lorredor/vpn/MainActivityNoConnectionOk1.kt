package lorredor.vpn

import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface

import de.blinkt.openvpn.core.VpnStatus

/**
 * The OK button of MainActivity's no-connection dialog. Without internet nothing can be connected,
 * so the screen leaves its loading state (unless a VPN attempt is still going on) and shows the
 * offline location text.
 */
class MainActivityNoConnectionOk1 : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        val activity = findActivity(dialog) ?: return
        if (!VpnStatus.isVPNConnecting()) {
            activity.actionAfterGetData = MainActivity.ACTION_NONE
            activity.showLoading(false)
        }
        activity.getLocationInfo()
    }

    // The dialog's context wraps the activity that built it.
    private fun findActivity(dialog: DialogInterface?): MainActivity? {
        var context: Context? = (dialog as? Dialog)?.context
        while (context is ContextWrapper) {
            if (context is MainActivity) return context
            context = context.baseContext
        }
        return null
    }
}
