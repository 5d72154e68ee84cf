/*
 * Dismisses the dialog on click; the button index is ignored, and a null dialog is skipped.
 */
package lorredor.vpn

import android.content.DialogInterface

/**
 * Cancel button of the language dialog: closes it and keeps the current language.
 */
class MainActivityLanguageCancel : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }
}
