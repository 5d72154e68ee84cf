/*
 * Dismiss-only dialog listener; the button index is ignored, and a null dialog does nothing.
 */
package lorredor.vpn

import android.content.DialogInterface

/**
 * The OK button of MainActivity.showDialogNoConnection: closes the dialog; the screen keeps its state.
 */
class MainActivityNoConnectionOk : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }
}
