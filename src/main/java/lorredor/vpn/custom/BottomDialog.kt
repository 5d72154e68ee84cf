package lorredor.vpn.custom

import android.app.Dialog
import android.content.Context

/**
 * The dialog type of MainActivity.dialogCountry.
 */
class BottomDialog(context: Context) : Dialog(context)
