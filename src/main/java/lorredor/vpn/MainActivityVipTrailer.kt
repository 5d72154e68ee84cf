/*
 * Acts exactly like the Later button: the dialog is dismissed and nothing else happens.
 */
package lorredor.vpn

import android.content.DialogInterface

/**
 * "Watch trailer" button of showDialogVipDescription. There is no trailer to open, so it closes the
 * dialog.
 */
class MainActivityVipTrailer : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }
}
