/*
 * Asks the user to confirm a VPN disconnect and reports the choice back to the caller. Each resume
 * binds to OpenVPNService, whose connection callback fills mVPNService, and then shows the dialog,
 * and each pause unbinds. The dialog uses the ad layout when BaseActivity.listNativeAds holds any
 * ad and a plain dialog otherwise, and both send their buttons to onClick. The positive button
 * marks the profile disconnected, stops the VPN if the service is bound, and returns RESULT_OK,
 * optionally with a country to connect next; every button ends the activity.
 */
package lorredor.vpn

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import lorredor.vpn.utils.LogUtils

import com.freevpnhotspot.maxvpn.R
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.renveto.easyvpnfree.model.Country

import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.ProfileManager

import java.util.Random

class DisconnectActivity : AppCompatActivity(), DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    /**
     * When true, a confirmed disconnect passes countryToConnect back in the result intent; both
     * values come from the launching intent's extras.
     */
    private var toConnectOtherCountry = false
    private var countryToConnect: Country? = null
    var mVPNService: OpenVPNService? = null
    var isBindedService = false
    var inBackground = true
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Portrait is locked only below API level 26 (O); newer levels keep the orientation the
        // activity would otherwise get.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // Missing extras leave the defaults: no follow-up country, and countryToConnect stays
        // null.
        intent.extras?.let {
            toConnectOtherCountry =
                    it.getBoolean("KEY_DISCONNECT_TO_CONNECT_TO_OTHER_COUNTRY", false)
            countryToConnect = it.getParcelable("KEY_COUNTRY_TO_CONNECT")
        }
    }

    /**
     * Cancelling ends the activity without setting a result, so the caller receives
     * RESULT_CANCELED.
     */
    override fun onCancel(dialog: DialogInterface?) {
        finish()
    }

    /**
     * The negative button skips the branch below and only finishes, so the result stays
     * RESULT_CANCELED.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {
                // Disconnect
                ProfileManager.setConntectedVpnProfileDisconnected(this)
                // bindService connects asynchronously, so mVPNService stays null until
                // onServiceConnected runs; before that, confirming only changes the stored profile
                // state.
                if (mVPNService != null && mVPNService?.management != null) {
                    LogUtils.d("stopVpnPrepare")
                    mVPNService!!.management.stopVPN(false)
                }

                if (toConnectOtherCountry) {
                    val intent = Intent()
                    // The cast selects the Parcelable overload of putExtra, and a null country is
                    // put as a null extra.
                    intent.putExtra("KEY_COUNTRY_TO_CONNECT", countryToConnect as Parcelable?)
                    setResult(Activity.RESULT_OK, intent)
                } else {
                    setResult(Activity.RESULT_OK)
                }
            }
        }
        finish()
    }

    /**
     * Holds the bound service for onClick; onServiceDisconnected clears the reference if the
     * service goes away while still bound.
     */
    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // Bound to OpenVPNService, cast the IBinder and get the service instance
            val binder = service as OpenVPNService.LocalBinder
            // LocalBinder is an in-process binder, so the cast gives direct access to the running
            // service object.
            mVPNService = binder.service
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            mVPNService = null
        }
    }

    /**
     * With at least one cached native ad, the dialog_base layout shows a random ad along with the
     * query; otherwise an AppCompat dialog shows the same title, message and buttons. In both
     * cases this activity handles the buttons and the cancel.
     */
    fun showDisconnectDialog() {
        if (BaseActivity.listNativeAds.isNotEmpty()) {
            val dlg = getDialogWithId(
                R.layout.dialog_base,
                showAds = true,
                titleId = R.string.title_cancel,
                messageId = R.string.cancel_connection_query
            )
            dlg.setPositiveButton(R.string.cancel_connection, this)
                .setNegativeButton(R.string.cancel, this)
                .setOnCancelListener(this)
                .show()
        } else {
            val dlg = androidx.appcompat.app.AlertDialog.Builder(this)
            dlg.setTitle(R.string.title_cancel)
            dlg.setMessage(R.string.cancel_connection_query)

            dlg.setNegativeButton(R.string.cancel, this)
            dlg.setPositiveButton(R.string.cancel_connection, this)
            dlg.setOnCancelListener(this)
            dlg.show()
        }
    }

    /**
     * Inflates layoutId into a framework AlertDialog.Builder and fills tvContent from messageId,
     * or hides it when messageId is null. The ad_view is shown with one random cached ad only when
     * showAds is true and the cache is not empty; otherwise it is hidden. The builder is
     * non-cancelable, so back presses and outside touches do not dismiss the dialog; callers add
     * the buttons and show it.
     */
    fun getDialogWithId(
        layoutId: Int,
        showAds: Boolean = false,
        titleId: Int,
        messageId: Int? = null
    ): AlertDialog.Builder {
        val builder = AlertDialog.Builder(this)
        val view = LayoutInflater.from(this).inflate(layoutId, null)
        val tvMessage = view.findViewById<TextView>(R.id.tvContent)
        if (messageId != null) {
            tvMessage?.text = getString(messageId)
        } else {
            tvMessage?.visibility = View.GONE
        }
        builder.setView(view)
        val adView = view.findViewById<UnifiedNativeAdView>(R.id.ad_view)
        if (showAds && BaseActivity.listNativeAds.isNotEmpty()) {
            adView?.visibility = View.VISIBLE
            // Picks one cached ad at random, index 0 until size.
            BaseActivity.listNativeAds[Random().nextInt(BaseActivity.listNativeAds.size)].let {
                // When ads are shown, the layout must contain ad_view, because adView is asserted
                // non-null here.
                populateUnifiedNativeAdView(it, adView!!)
            }
        } else {
            adView?.visibility = View.GONE
        }
        builder.setTitle(titleId)
        builder.setCancelable(false)
        return builder
    }

    /**
     * Binds nativeAd's assets to the views inside adView and hides each optional asset that is
     * missing; the headline is always set. setNativeAd comes last, after every asset view is
     * registered.
     */
    private fun populateUnifiedNativeAdView(
        nativeAd: UnifiedNativeAd,
        adView: UnifiedNativeAdView
    ) {
        // Set the media view. Media content will be automatically populated in the media view once
        // adView.setNativeAd() is called.
        val mediaView = adView.findViewById<MediaView>(R.id.ad_media)
        adView.mediaView = mediaView

        // Sets CENTER_CROP on an ImageView child added to the media view.
        mediaView.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View?, child: View?) {
                if (child is ImageView) {
                    child.scaleType = ImageView.ScaleType.CENTER_CROP
                }
            }

            override fun onChildViewRemoved(parent: View?, child: View?) = Unit
        })

        // Register the view used for each individual asset.
        adView.headlineView = adView.findViewById(R.id.ad_headline)

        adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)

        adView.iconView = adView.findViewById(R.id.ad_app_icon)


        adView.advertiserView = adView.findViewById(R.id.ad_advertiser)
        (adView.headlineView as TextView).text = nativeAd.headline

        // Assets that are missing are hidden.
        if (nativeAd.callToAction == null) {
            // INVISIBLE keeps the button's space in the layout, while a missing icon below uses
            // GONE and frees its space.
            adView.callToActionView.visibility = View.INVISIBLE
        } else {
            adView.callToActionView.visibility = View.VISIBLE
            (adView.callToActionView as TextView).text = nativeAd.callToAction
        }

        if (nativeAd.icon == null) {
            adView.iconView.visibility = View.GONE
        } else {
            (adView.iconView as ImageView).setImageDrawable(
                nativeAd.icon.drawable
            )
            adView.iconView.visibility = View.VISIBLE
        }

        if (nativeAd.advertiser == null) {
            adView.advertiserView.visibility = View.INVISIBLE
        } else {
            (adView.advertiserView as TextView).text = nativeAd.advertiser
            adView.advertiserView.visibility = View.VISIBLE

        }

        // Hands the populated view over to the native ad.
        adView.setNativeAd(nativeAd)

    }

    override fun onPause() {
        super.onPause()
        inBackground = true
        // Unbinds only if the last bind succeeded, because unbinding a connection that is not
        // bound throws IllegalArgumentException.
        if (isBindedService) {
            isBindedService = false
            unbindService(mConnection)
        }
    }



    override fun onResume() {
        super.onResume()
        val intent = Intent(this, OpenVPNService::class.java)
        intent.action = "de.blinkt.openvpn.START_SERVICE"
        // The result of bindService is kept so onPause knows whether to unbind. Because each
        // resume also calls showDisconnectDialog, coming back to this activity shows a new dialog.
        isBindedService = bindService(intent, mConnection, Context.BIND_AUTO_CREATE)
        showDisconnectDialog()
    }
}
