package lorredor.vpn

import android.content.DialogInterface

/** Cancel button of MainActivity.showDisconnectDialogHydra: closes the dialog, the connection stays. */
class MainActivityDisconnectHydra4 : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }
}
