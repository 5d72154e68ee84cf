/*
 * Dismisses the clicked dialog and nothing else; the button index is ignored, and a null dialog is
 * skipped by the safe call.
 */
package lorredor.vpn

import android.content.DialogInterface

/** Cancel button of MainActivity.showDisconnectDialogHydra: closes the dialog, the connection stays. */
class MainActivityDisconnectHydraCancel : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }
}
