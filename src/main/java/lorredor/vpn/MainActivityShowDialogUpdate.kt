/*
 * Builds a new update dialog each time it runs. It must run on the UI thread, since it creates and
 * shows a window.
 */
package lorredor.vpn

import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog

import lorredor.vpn.utils.DeviceUtils

import com.freevpnhotspot.maxvpn.R

/**
 * The update dialog of MainActivity.showDialogUpdate: the positive button opens the app's store page,
 * the negative one closes the dialog.
 */
class MainActivityShowDialogUpdate(private val activity: MainActivity) : Runnable {
    override fun run() {
        // The activity is the context, so the dialog is tied to its window.
        AlertDialog.Builder(activity)
                .setTitle(R.string.update_dialog_title)
                .setMessage(R.string.update_dialog_message)
                .setPositiveButton(R.string.update_dialog_update, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        // Goes through DeviceUtils.openAppInStore, which falls back to the store's
                        // web page when no store app handles the link.
                        DeviceUtils.openAppInStore(activity)
                    }
                })
                .setNegativeButton(R.string.update_dialog_later, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        // Later only closes the dialog; showUpdate is left as it is.
                        dialog?.dismiss()
                    }
                })
                .show()
    }
}
