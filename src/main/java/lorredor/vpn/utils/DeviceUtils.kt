/*
 * Stateless helpers over platform services: screen size, app version, sharing, store pages, the
 * soft keyboard and a VPN check. Each call works only on the context or activity passed in and
 * keeps nothing between calls. The two store openers share openInStore, which tries a store link
 * first and falls back to a web link.
 */
package lorredor.vpn.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.view.View
import android.view.inputmethod.InputMethodManager

object DeviceUtils {
    /**
     * Used in both the store link and the web link of openAccInStore.
     */
    private const val DEVELOPER_ID = "YOUR_DEVELOPER_ID"

    fun getScreenWidth(context: Context): Int {
        // Pixels of the current display metrics, so the value changes with orientation.
        return context.resources.displayMetrics.widthPixels
    }

    fun getScreenHeight(context: Context): Int {
        return context.resources.displayMetrics.heightPixels
    }

    fun getVersionName(context: Context): String {
        // A null versionName becomes an empty string.
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }

    fun shareLink(context: Context, text: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, text)
        // The chooser has no title and lets the user pick the app that receives the text.
        context.startActivity(Intent.createChooser(intent, null))
    }

    fun openAppInStore(context: Context) {
        openAppInStore(context, context.packageName)
    }

    /**
     * Opens the store app on the app's page, or its web page when no store app is installed.
     */
    fun openAppInStore(context: Context, packageName: String) {
        openInStore(context,
                "market://details?id=$packageName",
                "https://play.google.com/store/apps/details?id=$packageName")
    }

    /**
     * Opens the developer's page in the store app, or on the web.
     */
    fun openAccInStore(context: Context) {
        openInStore(context,
                "market://dev?id=$DEVELOPER_ID",
                "https://play.google.com/store/apps/dev?id=$DEVELOPER_ID")
    }

    private fun openInStore(context: Context, storeUrl: String, webUrl: String) {
        try {
            // When no app handles the market: link, startActivity throws
            // ActivityNotFoundException, which selects the web link.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)))
        } catch (e: ActivityNotFoundException) {
            // If nothing handles the web link either, that exception reaches the caller.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)))
        }
    }

    fun hideKeyboard(activity: Activity, view: View) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Flags 0 hides the keyboard no matter how it was shown.
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Shows the keyboard for the focused view.
     */
    fun showKeyboard(activity: Activity) {
        // With no focused view there is nothing to type into, so it returns.
        val view = activity.currentFocus ?: return
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // SHOW_IMPLICIT marks the request as not explicitly made by the user.
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Whether any network that is up goes through a VPN.
     */
    fun checkVPNStatus(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Every network counts, not only the default one; a network whose capabilities are null is
        // skipped.
        return cm.allNetworks.any {
            cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        }
    }
}
