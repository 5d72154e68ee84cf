/*
 * Dismiss-only listener; the index is ignored, and a null dialog is skipped.
 */
package lorredor.vpn

import android.content.DialogInterface

/**
 * "Later" button of showDialogVipDescription: closes the dialog.
 */
class MainActivityVipLater : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }
}
