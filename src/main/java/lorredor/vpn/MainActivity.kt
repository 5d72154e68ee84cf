/*
 * Drives the main VPN screen. It picks between two paths: an OpenVPN path that takes a server from
 * the local database, decodes its config and starts the service, and a Hydra SDK path allowed by
 * the retry count, VIP status, first launch or a ban flag. Connection state arrives through a
 * status broadcast, the bound OpenVPNService and Hydra state callbacks, and all of it ends in
 * showOpenVpnStatus, updateUI and showLoading, which repaint the connect button. Interstitial,
 * banner and native ads are shown around these actions, gated by a shared last-shown time and by
 * the remove-ads purchase that Play Billing restores at startup. Shared flags such as
 * mustDisconnect, connectingHydra, actionAfterGetData and numberOfCountryRetry carry decisions
 * between clicks, activity results and callbacks, so changing one path means checking the others.
 */
package lorredor.vpn

import android.animation.Animator
import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ArrayAdapter
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import lorredor.vpn.custom.BottomDialog
import lorredor.vpn.utils.ConnectionUtils
import lorredor.vpn.utils.DeviceUtils
import lorredor.vpn.utils.LogUtils
import lorredor.vpn.utils.PreferenceUtils
import com.anchorfree.hydrasdk.HydraSdk
import com.anchorfree.hydrasdk.api.AuthMethod
import com.anchorfree.hydrasdk.api.response.User
import com.anchorfree.hydrasdk.callbacks.CompletableCallback
import com.anchorfree.hydrasdk.exceptions.ApiHydraException
import com.anchorfree.hydrasdk.exceptions.HydraException
import com.anchorfree.hydrasdk.exceptions.NetworkRelatedException
import com.anchorfree.hydrasdk.exceptions.VPNException
import com.anchorfree.hydrasdk.vpnservice.VPNState
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.google.android.gms.ads.AdListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.gson.Gson
import com.loopj.android.http.JsonHttpResponseHandler
import com.renveto.easyvpnfree.App
import com.renveto.easyvpnfree.database.DBHelper
import com.renveto.easyvpnfree.model.Country
import com.renveto.easyvpnfree.model.Server
import com.renveto.easyvpnfree.util.PropertiesService
import com.renveto.easyvpnfree.util.Stopwatch
import cz.msebera.android.httpclient.Header
import de.blinkt.openvpn.VpnProfile
import de.blinkt.openvpn.core.ConfigParser
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VPNLaunchHelper
import de.blinkt.openvpn.core.VpnStatus
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.util.ArrayList
import java.util.Random
import kotlinx.android.synthetic.main.activity_main.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject
import com.freevpnhotspot.maxvpn.R

class MainActivity : BaseActivity(), View.OnClickListener {
    /**
     * Action string that the receiver created in onCreate is registered for. Every broadcast with
     * it makes receiveStatus repaint from VpnStatus.mLastLevel, whatever extras the broadcast
     * carries.
     */
    val BROADCAST_ACTION = "de.blinkt.openvpn.VPN_STATUS"
    /**
     * While true, a connect click doesn't start the normal flow. It either stops the loading
     * ripple and refreshes the location, or starts a random connect, depending on whether the
     * ripple is currently visible.
     */
    var isLoadingData: Boolean = false
    var isLoadingCountries: Boolean = false
    private var br: BroadcastReceiver? = null
    var houseAdsShown = false

    /**
     * Set true only when showOpenVpnStatus sees an active OpenVPN tunnel. Set false when it sees
     * connecting, or a disconnect it accepts.
     */
    var statusConnection: Boolean = false
    var currentServer: Server? = null
    private var vpnProfile: VpnProfile? = null
    var selectedCountry: Country? = null
    /**
     * Counts OpenVPN attempts since the last reset; randomConnect and randomConnectInCountry allow
     * Hydra once it exceeds MAX_RETRY. Starting from 0 with MAX_RETRY 2, the first three calls see
     * 0, 1 and 2 and stay on OpenVPN, leaving the count at 3, so the fourth call is the first that
     * may switch. Choosing a country in onActivityResult or calling resetFailedCount sets it back
     * to 0.
     */
    var numberOfCountryRetry: Int = 0
    /**
     * Time in milliseconds of the last accepted country-list click, used by the debounce in
     * onClick; a second click 500 ms or less later is dropped.
     */
    var lastTimeClickShowListCountry: Long = 0
    var useInterOpenApps: Boolean = true

    var showUpdate = false
    var enableAdsRetry = true
    var countAdsFailed = 0
    var maxAdsRetry: Long = 2

    /**
     * Minimum gap in milliseconds between interstitials, compared against the last-shown time kept
     * in preferences. onCreate replaces this default with the stored value before any ad decision
     * is made.
     */
    var adsInterval: Long = 60000

    var adsIntervalStartApp: Long = 10000

    var useChartBoost: Boolean = true
    var popupId: String = ""

    /**
     * When true, a disconnected OpenVPN status resets the button to idle and a click in the
     * disconnected state starts a new connection. When false, a disconnected status leaves the
     * loading look alone and a click opens DisconnectActivity instead. It is cleared only when the
     * OpenVPN start is issued after VPN permission is granted; every cancel, failure and
     * disconnect path sets it back.
     */
    var mustDisconnect: Boolean = true
    val waitConnectionCountDown: WaitConnectionCountDown

    init {
        // Built during construction, so the switching seconds are read once per activity instance.
        // With a value of 15, the countdown runs 15000 ms in 1000 ms ticks. releaseTimer cancels
        // it on a successful connection, a confirmed disconnect and back navigation.
        waitConnectionCountDown = WaitConnectionCountDown(this, 1000L * PropertiesService.getAutomaticSwitchingSeconds(), 1000L)
    }

    /**
     * Connection object bound to OpenVPNService in onResume and unbound in onPause.
     */
    private val mConnection = MainConnection()
    /**
     * Holds the background thread started for a random or in-country OpenVPN pick. A new request
     * interrupts the previous thread before replacing it, so only the latest pick is tracked here;
     * threadLoadProfile follows the same rule for profile loading.
     */
    var threadSelectCountry: Thread? = null
    var threadLoadProfile: Thread? = null

    var isAnimating: Boolean = false
    /**
     * Records what to do once data loading ends: ACTION_NONE, a random connect or an in-country
     * connect. showDialogCannotGetData acts on it, and showLoading keeps the cancel look while an
     * in-country value is set.
     */
    var actionAfterGetData: Int = 0
    /**
     * Holds the result of bindService in onResume, so onPause unbinds only after a bind that
     * succeeded, and only once.
     */
    private var isBindedService: Boolean = false
    var isLoggingIn: Boolean = false

    var selectedSuperVip: Boolean = false
    var selectedVipCountry: CountryData? = null
    /**
     * True while a Hydra connection is under way. During that time a connect click offers
     * cancellation, and changeServerStatus and onResume skip their state refresh.
     * disconnectFromVnp clears it on both its success and error paths.
     */
    var connectingHydra: Boolean = false
    var connectedHydra: Boolean = false
    var connectHydraCount: Int = 0
    /**
     * Hydra country list. autoGetListCountry requests countries only while it is empty.
     */
    var listCountryData: ArrayList<com.anchorfree.hydrasdk.api.data.Country> = ArrayList()
    var MAX_CONNECT_HYDRA: Int = 3

    var timerLoadAds: CountDownTimer? = null
    var timerCheckDisconnected: CountDownTimer? = null
    var firebaseRemoteConfig: FirebaseRemoteConfig? = null

    var dialogCountry: BottomDialog? = null
    /**
     * Created on first use and then reused, so repeated busy-server reports update one dialog
     * instead of stacking new ones.
     */
    var dialogNotAvailable: AlertDialog? = null

    override fun getLayoutId() = R.layout.activity_main


    /**
     * Switches the ad slot between the large banner and a native ad. With show false, the banner
     * becomes visible and the native views are hidden. With show true, nothing happens unless
     * native ads are preloaded; in that case one is picked at random, its assets are bound to the
     * layout views, and setNativeAd registers it after the text is filled in.
     */
    private fun showNativeAds(show: Boolean) {
        if (!show) {
            bannerLarge?.visibility = View.VISIBLE
            llNativeAds?.visibility = View.GONE
            return
        }
        if (BaseActivity.listNativeAds.isNotEmpty()) {
            bannerLarge?.visibility = View.GONE
            llNativeAds?.visibility = View.VISIBLE
            nativeAdView?.iconView = ivIcon
            nativeAdView?.headlineView = tvHeadline
            nativeAdView?.bodyView = tvBody
            nativeAdView?.callToActionView = tvCallToAction
            nativeAdView?.advertiserView = tvAdv

            // Show a random ad from the preloaded native ads
            val nativeAd = BaseActivity.listNativeAds[Random().nextInt(BaseActivity.listNativeAds.size)]
            val icon = nativeAd.icon
            // An ad without an icon hides the icon slot and uses its media view instead, so the
            // layout still has an image area.
            if (icon != null) {
                ivIcon.setImageDrawable(icon.drawable)
            } else {
                ivIcon.visibility = View.INVISIBLE
                adMedia.visibility = View.VISIBLE
                nativeAdView.mediaView = adMedia
            }
            // Text assets that are missing leave the view showing whatever an earlier ad put
            // there.
            if (nativeAd.headline != null) {
                tvHeadline.text = nativeAd.headline
            }
            if (nativeAd.advertiser != null) {
                tvAdv.text = nativeAd.advertiser
            }
            if (nativeAd.body != null) {
                tvBody.text = nativeAd.body
            }
            if (nativeAd.callToAction != null) {
                tvCallToAction.text = nativeAd.callToAction
            }
            nativeAdView.setNativeAd(nativeAd)
        }
    }

    /**
     * Sets up the large banner, falling back to native ads when it fails to load. Native ads are
     * requested even for buyers of remove_ads, but for them the ad container is emptied and no
     * banner listener or request is set. The billing callbacks call this, so it can run more than
     * once for one activity.
     */
    fun initAds() {
        loadNativeAds()

        if (PreferenceUtils.isPurchasedRemoveAds(this)) {
            rl_ads?.removeAllViews()
            return
        }

        popupId = "ca-app-pub-0000000000000000/0000000000"

        // A loaded banner hides the native ad. A failed banner logs its error code and shows a
        // native ad when one is preloaded, so the slot isn't left empty.
        bannerLarge?.adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                bannerLarge?.visibility = View.VISIBLE
                logEvent("Ads_Large_Success")
                showNativeAds(false)
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                super.onAdFailedToLoad(errorCode)
                LogUtils.d("Large Ads fail")
                val bundle = Bundle()
                bundle.putString("reason", "$errorCode")
                logEvent("Ads_Large_Failed", bundle)
                showNativeAds(true)
            }
        }

        bannerLarge?.loadAd(getAdRequest())
    }


    /**
     * EventBus subscriber for LoadAdEvent; the null default also lets it be called directly. It
     * loads the interstitial only when none exists or the current one isn't loaded yet, so an ad
     * that is already ready is never replaced. MainActivityLoadInterAdListener is attached before
     * the request so it receives the load result.
     */
    @Subscribe
    fun loadInterAds(event: LoadAdEvent? = null) {
        LogUtils.d("AdPreLoad: Load ad call from Splash")
        if (getInterPopup() == null || getInterPopup()?.isLoaded == false) {
            getInterPopup()?.adListener = MainActivityLoadInterAdListener(this)
            getInterPopup()?.loadAd(getAdRequest())
        }
    }

    /**
     * Wires the drawer items to onClick. The check-IP item opens the stored IP-check address in a
     * browser and ignores the error when no app can handle it.
     */
    fun createNavigationView() {
        mn_share.setOnClickListener(this)
        mn_feedback.setOnClickListener(this)
        mn_more.setOnClickListener(this)
        mn_policy.setOnClickListener(this)
        mn_faq.setOnClickListener(this)
        mn_more_app?.setOnClickListener(this)
        mn_language?.setOnClickListener(this)
        ivPopup?.setOnClickListener(this)
        btClose?.setOnClickListener(this)

        mn_ip.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                try {
                    val intentPolicy = Intent(Intent.ACTION_VIEW, Uri.parse(PreferenceUtils.getWebCheckIp(this@MainActivity)))
                    startActivity(intentPolicy)
                } catch (ex: ActivityNotFoundException) {

                }

            }
        })

        tvVersion?.text = DeviceUtils.getVersionName(this)

        // The language item is hidden when preferences turn off language change.
        if (!PreferenceUtils.isEnableChangeLanguage(this)) {
            mn_language?.visibility = View.GONE
        }
    }

    /**
     * One click handler for the buttons and drawer items wired in createView and
     * createNavigationView, dispatched on the view id.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.llProVersion -> {
                showDialogInstallProApp()
            }

            R.id.cl_ads_pro, R.id.tvCallToActionPro -> {
                DeviceUtils.openAppInStore(this, packageName + "pro")
                logEvent("Click_Go_Pro_Install")

            }
            R.id.ivPopup -> {
                logEvent("click_inter_house_ads")
                DeviceUtils.openAppInStore(this, "com.freevpnhotspot.quoter")
                rlPopup?.visibility = View.GONE
            }
            R.id.bt_speed_test -> {
                logEvent("Speed_Test")
                try {
                    val intentPolicy = Intent(Intent.ACTION_VIEW, Uri.parse("https://fast.com/"))
                    startActivity(intentPolicy)
                } catch (exception: ActivityNotFoundException) {

                }

            }
            R.id.bt_ip -> {
                logEvent("Check_Ip")
                try {
                    val intentPolicy = Intent(Intent.ACTION_VIEW, Uri.parse(PreferenceUtils.getWebCheckIp(this)))
                    startActivity(intentPolicy)
                } catch (exception: ActivityNotFoundException) {

                }

            }
            R.id.bt_select_country -> {
                // Ignore repeated clicks within 500 ms
                if (System.currentTimeMillis() - lastTimeClickShowListCountry <= 500) return

                lastTimeClickShowListCountry = System.currentTimeMillis()

                // The list comes from the local database. When it is empty, the user gets a
                // loading message instead of an empty list.
                val listCountry = dbHelper!!.uniqueCountries
                if (listCountry.isNotEmpty()) {
                    // The listener is attached before the decision is made. An interstitial shown
                    // here leads on to the country list through
                    // MainActivitySelectCountryAdListener. When no ad is loaded, or the ad
                    // interval hasn't passed, the fallback opens the list directly.
                    getInterPopup()?.adListener = MainActivitySelectCountryAdListener(this, listCountry)

                    if (getInterPopup() != null && getInterPopup()!!.isLoaded) {
                        //AdMob
                        showInterPopup(object : InterPopupFallBackListener {
                            override fun onFallBack() {
                                showListCountry(listCountry, true)
                            }
                        })
                    } else {
                        //No Ads
                        showListCountry(listCountry, true)
                    }
                    LogUtils.d("AdMobInterLoaded: ${getInterPopup()?.isLoaded}")
                } else {
                    makeToast(R.string.loading_list_country)
                }
            }

            R.id.bt_menu -> {
                drawer_layout.openDrawer(GravityCompat.START)
            }

            R.id.mn_more -> {
                DeviceUtils.openAccInStore(this)
            }

            R.id.mn_policy -> {
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse("https://policy.example/")
                startActivity(i)
            }

            R.id.mn_faq -> {
                showFAQ()
            }

            R.id.mn_more_app -> {
                startActivity(Intent(this, PromotionActivity::class.java))
            }

            R.id.bt_open_apps -> {
                if (!useInterOpenApps) {
                    startActivity(Intent(this, ListAppActivity::class.java))
                } else {
                    // Show an interstitial on every other app-list opening
                    val countCurrentStartApp = PreferenceUtils.getOpenAppCount(this)
                    // An interstitial is tried for counts 1, 3, 5 and so on; for counts 0, 2, 4
                    // the list opens directly. When the ad is shown, the list isn't opened here,
                    // and saveLastTimeShowAds records the time; MainActivityOpenAppsAdListener
                    // receives the ad's events.
                    if (countCurrentStartApp > 0 && (countCurrentStartApp % 2 == 1)) {
                        val interPopup = getInterPopup()

                        interPopup?.adListener = MainActivityOpenAppsAdListener(this)

                        if (interPopup != null && interPopup.isLoaded) {
                            interPopup.show()
                            PreferenceUtils.saveLastTimeShowAds(this)
                            return
                        }
                        startActivity(Intent(this, ListAppActivity::class.java))
                    } else {
                        startActivity(Intent(this, ListAppActivity::class.java))
                    }
                }
            }

            // Connect button. The checks run in a fixed order. A Hydra connection in progress
            // offers cancellation, and a logged-in Hydra hands off to a state query. Otherwise the
            // loading flag, then OpenVPN active, connecting and disconnected, then network
            // availability decide between cancelling, disconnecting and starting a random connect.
            R.id.bt_connect -> {
                LogUtils.d("ConnectingHydra = $connectingHydra")
                if (connectingHydra) {
                    showDisconnectDialogHydra()
                } else if ((application as App).isInitHydra && HydraSdk.isLoggedIn()) {
                    HydraSdk.getVpnState(MainActivityOnClickVpnState(this))
                } else {
                    // While data is loading, a visible ripple means a connect is in progress, so
                    // the click cancels it. An invisible ripple means none is running, so the
                    // click starts a random connect with loading shown.
                    if (isLoadingData) {
                        if (rippleView != null && rippleView.visibility == View.VISIBLE) {
                            actionAfterGetData = ACTION_NONE
                            showLoading(false)
                            LogUtils.d("showLoading FALSE 251")
                            getLocationInfo()
                        } else if (rippleView != null && rippleView.visibility == View.INVISIBLE) {
                            actionAfterGetData = ACTION_NONE
                            showLoading(true)
                            logEvent(ACTION_CONNECT_RANDOM)
                            randomConnect()
                        }
                    } else if (VpnStatus.isVPNActive()) {
                        LogUtils.d("Click when isActive ${VpnStatus.mLastLevel}")
                        val intent = Intent(this, DisconnectActivity::class.java)
                        logEvent(ACTION_DISCONNECT)
                        startActivityForResult(intent, RC_DISCONNECT)
                    } else if (VpnStatus.isVPNConnecting()) {
                        LogUtils.d("Click when connecting ${VpnStatus.mLastLevel}")
                        val intent = Intent(this, DisconnectActivity::class.java)
                        logEvent(ACTION_DISCONNECT)
                        startActivityForResult(intent, RC_DISCONNECT)
                    } else if (VpnStatus.isVPNDisconnected()) {
                        val interPopup = getInterPopup()
                        interPopup?.adListener = MainActivityVpnDisconnectedAdListener(this)

                        if (!inBackground) {
                            if (getInterPopup() != null && getInterPopup()!!.isLoaded) {
                                showInterPopup(object : InterPopupFallBackListener {
                                    override fun onFallBack() {
                                        selectedSuperVip = false
                                        // mustDisconnect false means an OpenVPN start is pending,
                                        // so the click is handled as a disconnect rather than a
                                        // new connection.
                                        if (!mustDisconnect) {
                                            LogUtils.d("Click when disconnected ${VpnStatus.mLastLevel} - $mustDisconnect")
                                            val intent = Intent(this@MainActivity, DisconnectActivity::class.java)
                                            logEvent(ACTION_DISCONNECT)
                                            startActivityForResult(intent, RC_DISCONNECT)
                                        } else {
                                            if (ConnectionUtils.isConnected(this@MainActivity)) {
                                                LogUtils.d("Click when disconnected ${VpnStatus.mLastLevel} - $mustDisconnect")
                                                logEvent(ACTION_CONNECT_RANDOM)
                                                randomConnect()
                                            } else {
                                                showDialogNoConnection()
                                            }
                                        }
                                    }
                                })
                            } else {
                                showHouseAdsInter()
                                selectedSuperVip = false
                                if (!mustDisconnect) {
                                    LogUtils.d("Click when disconnected ${VpnStatus.mLastLevel} - $mustDisconnect")
                                    val intent = Intent(this, DisconnectActivity::class.java)
                                    logEvent(ACTION_DISCONNECT)
                                    startActivityForResult(intent, RC_DISCONNECT)
                                } else {
                                    if (ConnectionUtils.isConnected(this)) {
                                        LogUtils.d("Click when disconnected ${VpnStatus.mLastLevel} - $mustDisconnect")
                                        logEvent(ACTION_CONNECT_RANDOM)
                                        randomConnect()
                                    } else {
                                        showDialogNoConnection()
                                    }
                                }
                            }
                            LogUtils.d("AdMobInterLoaded: ${getInterPopup()?.isLoaded}")
                        }
                    } else if (ConnectionUtils.isConnected(this)) {
                        LogUtils.d("Click when disconnected ${VpnStatus.mLastLevel} - $mustDisconnect")
                        val interPopup = getInterPopup()
                        interPopup?.adListener = MainActivityRandomConnectAdListener(this)

                        if (!inBackground) {
                            if (getInterPopup() != null && getInterPopup()!!.isLoaded) {
                                showInterPopup(object : InterPopupFallBackListener {
                                    override fun onFallBack() {
                                        logEvent(ACTION_CONNECT_RANDOM)
                                        randomConnect()
                                    }
                                })
                            } else {
                                logEvent(ACTION_CONNECT_RANDOM)
                                randomConnect()
                            }
                            LogUtils.d("AdMobInterLoaded: ${getInterPopup()?.isLoaded}")
                        }
                    } else {
                        showDialogNoConnection()
                    }
                }
            }

            // Buyers of remove_ads see the pro-app dialog. Others get the Play Billing purchase
            // flow for the product details that loadBillingProducts stored in skuRemoveAds.
            R.id.bt_high_speed -> {
                if (PreferenceUtils.isPurchasedRemoveAds(this)) {
                    logEvent("Click_Go_Pro")
                    showDialogInstallProApp()
                } else {
                    val flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuRemoveAds).build()
                    billingClient?.launchBillingFlow(this, flowParams)
                }
            }

            R.id.btClose -> {
                rlPopup?.visibility = View.GONE
            }

            R.id.mn_share -> {
                DeviceUtils.shareLink(this, "https://play.google.com/store/apps/details?id=" + packageName)
            }

            R.id.mn_feedback -> {
                DeviceUtils.openAppInStore(this)
            }

            // Offers three languages in a fixed order; MainActivityLanguageSelect receives the
            // choice.
            R.id.mn_language -> {
                val langAdapter = ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice)
                langAdapter.add(getString(R.string.language_en))
                langAdapter.add(getString(R.string.language_arab))
                langAdapter.add(getString(R.string.language_portugal))
                AlertDialog.Builder(this)
                        .setTitle(R.string.language)
                        .setNegativeButton(R.string.cancel, MainActivityLanguageCancel())
                        .setAdapter(langAdapter, MainActivityLanguageSelect(this))
                        .show()
            }
        }
    }

    fun setupRippleView() {
        bt_connect.post {
            // Posted so the button has been laid out and has a real height. The ripple's height is
            // the button height plus the top margin on both sides, so a 120 px button with a 16 px
            // margin gives 152 px.
            rippleView.layoutParams.height = bt_connect.height + 2 * resources.getDimensionPixelSize(R.dimen.button_connect_margin_top)

            rippleView.visibility = View.VISIBLE
        }
    }

    interface InterPopupFallBackListener {
        fun onFallBack()
    }

    /**
     * Applies the shared ad interval. The interstitial shows when none has been shown yet or the
     * last one is more than adsInterval ms old, and the time is saved before showing. With the
     * default 60000 ms, an ad shown 45 s ago makes the fallback run instead. When the ad shows,
     * the fallback is not called, so any step that must follow has to be in the ad listener the
     * caller set.
     */
    fun showInterPopup(fallBackListener: InterPopupFallBackListener) {
        val lastTimeShowAds = PreferenceUtils.getLastTimeShowAds(this)
        LogUtils.d("LastTimeShowAdmobPopup util now: ${System.currentTimeMillis() - lastTimeShowAds}")
        if (lastTimeShowAds == 0L
                || System.currentTimeMillis() - lastTimeShowAds > adsInterval) {

            PreferenceUtils.saveLastTimeShowAds(this)
            //AdMob
            getInterPopup()?.show()
        } else {
            //No Ads
            fallBackListener.onFallBack()
        }
    }

    fun showHouseAdsInter() {
        if (!useChartBoost) return
    }


    /**
     * Builds the screen for the base activity. Billing starts here, and its callbacks decide
     * whether ads load. A tunnel that is already active is shown at once with the stop style.
     */
    override fun createView() {
        createNavigationView()
        setupRippleView()

        initBillingClient()
        bt_select_country.setOnClickListener(this)
        bt_menu.setOnClickListener(this)
        bt_speed_test.setOnClickListener(this)
        bt_ip.setOnClickListener(this)
        bt_open_apps.setOnClickListener(this)

        bt_connect?.setOnClickListener(this)

        bt_high_speed?.setOnClickListener(this)

        LogUtils.d("isVPNActive:${VpnStatus.isVPNActive()}")
        if (VpnStatus.isVPNActive()) {
            bt_connect?.setBackgroundResource(R.drawable.bg_btn_disconnect)
            bt_connect?.text = getString(R.string.stop)
            bt_connect?.setTextColor(ContextCompat.getColor(this, R.color.color_text_disconnect))
        }

        // A buyer keeps the high-speed button, labelled as the pro version, only when all of these
        // hold: VIP permission is yes or vip in any case, Hydra is initialised and logged in, VIP
        // country data exists, and switching to Hydra is enabled. Every other buyer loses the
        // button. Both paths end by refreshing the location.
        if (PreferenceUtils.isPurchasedRemoveAds(this)) {
            val vipPermission = PreferenceUtils.getVipPermission(this)
            if (vipPermission.equals("yes", true)
                    || vipPermission.equals("vip", true)) {
                if ((application as App).isInitHydra && HydraSdk.isLoggedIn()) {
                    if (PreferenceUtils.getListVipCountryData(this).isNotEmpty() && PreferenceUtils.isEnableSwitchToHydra(this)) {
                        if ((application as App).isInitHydra) {
                            bt_high_speed?.setText(R.string.pro_version)
                            getLocationInfo()
                            return
                        }
                    }
                }
            }

            bt_high_speed?.visibility = View.GONE
        }

        getLocationInfo()
    }

    /**
     * Starts a connection to any country. Clearing selectedCountry first means a later in-country
     * retry doesn't reuse an old choice.
     */
    fun randomConnect() {
        LogUtils.d("randomConnect NumberRetry = $numberOfCountryRetry")

        selectedCountry = null

        val isConnectedHydra = (application as App).isInitHydra && HydraSdk.isLoggedIn()
        val listCountry = PreferenceUtils.getListVipCountryData(this)
        val vipPermission = PreferenceUtils.getVipPermission(this)
        val launchAppCount = PreferenceUtils.getLaunchAppCount(this)
        // Hydra is used once the OpenVPN retries are used up, for VIP users, on first launch or when banned
        val isHydraOk = numberOfCountryRetry > MAX_RETRY
                || vipPermission.equals("vip", true)
                || launchAppCount == 1 || (application as App).isBannedButExcept
        if (vipPermission.equals("vip", true)) {
            LogUtils.d("VipPermission")
        }

        // Hydra is used only when one of the isHydraOk reasons holds and Hydra is initialised,
        // logged in, has VIP country data and has switching enabled. The country is then a random
        // pick from the fixed Hydra list, with random retry turned on.
        if (isHydraOk && isConnectedHydra && listCountry.isNotEmpty() && PreferenceUtils.isEnableSwitchToHydra(this) && (application as App).isInitHydra) {
            //Use Hydra
            LogUtils.d("randomConnect Use Hydra")
            val randomCountryData = generateRandomCountryData()
            connectHydraVPN(randomCountryData, true, false)
        } else {
            //Use OpenVPN
            LogUtils.d("randomConnect Use OpenVPN")
            // Every OpenVPN attempt counts towards MAX_RETRY, including those made from background
            // threads.
            numberOfCountryRetry++
            if (Looper.myLooper() == Looper.getMainLooper()) {
                threadSelectCountry?.interrupt()
                threadSelectCountry = null
                threadSelectCountry = Thread(MainActivityRandomConnectRunnable(this))
                threadSelectCountry?.start()
            } else {
                val server = getRandomServer()
                runOnUiThread {
                    // With no server, a toast is shown and nothing starts. Otherwise the server is
                    // recorded, the status line shows connecting, and prepareVpn loads the
                    // profile.
                    if (server == null) {
                        makeToast("No server found")
                    }
                    server?.let {
                        newConnecting(it, true, true)
                        tv_ip_info.text = getString(R.string.connecting)
                        prepareVpn()
                    }
                }
            }
        }
    }

    /**
     * Connects to a server in one country. A null country only produces a toast: its code becomes
     * the text "null", which isn't in the Hydra list, and the OpenVPN branch needs a non-null
     * country, so no connection starts.
     */
    fun randomConnectInCountry(country: Country?, vip: Boolean) {
        if (country == null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                makeToast("Please select country again")
            } else {
                runOnUiThread {
                    makeToast("Please select country again")
                }
            }
        }
        val listCountryHydra = arrayListOf("de", "no", "ru", "hk", "jp",
                "dk", "fr", "ua", "br", "se", "sg", "gb", "id", "ie",
                "us", "ca", "ch", "in", "mx", "it", "es", "ar", "au",
                "cz", "ro", "nl", "tr")

        val isConnectedHydra = (application as App).isInitHydra && HydraSdk.isLoggedIn()
        val listCountryData = PreferenceUtils.getListVipCountryData(this)
        val vipPermission = PreferenceUtils.getVipPermission(this)
        val launchAppCount = PreferenceUtils.getLaunchAppCount(this)
        val isHydraOk = (numberOfCountryRetry > MAX_RETRY || vipPermission.equals("vip", true) || launchAppCount == 1 || (application as App).isBannedButExcept)
        LogUtils.d("NumberRetry = $numberOfCountryRetry")
        if (vipPermission.equals("vip", true)) {
            LogUtils.d("VipPermission")
        }

        // Hydra needs the same conditions as randomConnect, plus a country code from the fixed
        // list compared in lower case, so "DE" becomes "de" and matches. The OpenVPN country is
        // attached to the Hydra country data.
        if (isHydraOk && isConnectedHydra && listCountryData.isNotEmpty()
                && PreferenceUtils.isEnableSwitchToHydra(this)) {
            if ((application as App).isInitHydra && listCountryHydra.contains(country?.countryCode.toString().toLowerCase())) {
                //Use Hydra
                val countryData = CountryData(country?.countryCode.toString().toLowerCase(), this)
                countryData.ovpnCountry = country
                connectHydraVPN(countryData, true, false)
                return
            }
        }

        //Use OpenVPN
        if (country != null) {
            // As in randomConnect, the UI thread hands the pick to a new thread through
            // MainActivityRandomInCountryRunnable. A background caller picks the server here and
            // posts the result to MainActivityRandomInCountryUiRunnable.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                numberOfCountryRetry++
                threadSelectCountry?.interrupt()
                threadSelectCountry = null
                val runnable = MainActivityRandomInCountryRunnable(this, country, vipPermission.equals("vip", true))
                threadSelectCountry = Thread(runnable)
                threadSelectCountry?.start()
            } else {
                numberOfCountryRetry++

                var server: Server? = null

                // Countries listed in listCountryExist use the Vip2 query; for the rest, vip
                // permission selects the super VIP query. Any null result falls back to a plain
                // random server from the same country.
                if (BaseActivity.listCountryExist.contains(country.countryCode.toString())) {
                    server = dbHelper?.getRandomServerFromCountryVip2(country)
                } else {
                    if (vipPermission.equals("vip", true)) {
                        server = dbHelper?.getRandomServerFromCountrySuperVip(country)
                    } else {
                        server = dbHelper?.getRandomServerFromCountry(country)
                    }
                }
                if (server == null) server = dbHelper?.getRandomServerFromCountry(country)
                runOnUiThread(MainActivityRandomInCountryUiRunnable(server, this, country, vipPermission.equals("vip", true)))
            }
        }
    }

    /**
     * Resumes the action recorded in actionAfterGetData once loading gives up. With the network up
     * it runs a random or in-country connect; without it, the no-connection dialog is shown on the
     * UI thread. ACTION_NONE and any other value do nothing.
     */
    fun showDialogCannotGetData() {
        if (actionAfterGetData == ACTION_RANDOM_CONNECT) {
            if (ConnectionUtils.isConnected(this)) {
                randomConnect()
            } else {
                runOnUiThread { showDialogNoConnection() }
            }
        } else if (actionAfterGetData == ACTION_RANDOM_IN_COUNTRY_CONNECT) {
            if (ConnectionUtils.isConnected(this)) {
                randomConnectInCountry(selectedCountry, false)
            } else {
                runOnUiThread { showDialogNoConnection() }
            }
        }
    }

    /**
     * Skipped while the activity is in the background, so the dialog only appears on a visible
     * screen.
     */
    fun showDialogNoConnection() {
        if (inBackground) return
        AlertDialog.Builder(this)
                .setTitle(R.string.no_connection)
                .setMessage(R.string.no_connection_description)
                .setPositiveButton(R.string.ok, MainActivityNoConnectionOk())
                .show()
    }

    /**
     * Reports a busy server in the given country. Back and outside touches can't dismiss the
     * dialog, so the user must answer. Both answers refresh the location, set mustDisconnect,
     * reset the UI to not-connected, mark the OpenVPN profile disconnected and stop the running
     * management interface. Yes also reopens the country list, without the ad flag.
     */
    fun showDialogNotAvailable(country: Country) {
        if (inBackground) return
        if (dialogNotAvailable == null) {
            dialogNotAvailable = AlertDialog.Builder(this)
                    .setTitle(R.string.opp)
                    .setMessage(String.format(getString(R.string.busy_description), country.countryName.toString()))
                    .setPositiveButton(R.string.yes, object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface, i: Int) {
                            val listCountry = dbHelper!!.uniqueCountries
                            if (listCountry.isNotEmpty()) {
                                showListCountry(listCountry, false)
                            } else {
                                makeToast(R.string.loading_list_country)
                            }
                            getLocationInfo()
                            mustDisconnect = true
                            showLoading(false)
                            LogUtils.d("showLoading FALSE 491")
                            changeServerStatus(VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED)
                            ProfileManager.setConntectedVpnProfileDisconnected(this@MainActivity)
                            if (mVPNService != null && mVPNService?.management != null) {
                                LogUtils.d("stopVpnPrepare")
                                mVPNService!!.management.stopVPN(false)
                            }
                        }
                    })
                    .setNegativeButton(R.string.no, object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface, i: Int) {
                            getLocationInfo()
                            mustDisconnect = true
                            showLoading(false)
                            LogUtils.d("showLoading FALSE 498")
                            changeServerStatus(VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED)
                            ProfileManager.setConntectedVpnProfileDisconnected(this@MainActivity)
                            if (mVPNService != null && mVPNService?.management != null) {
                                LogUtils.d("stopVpnPrepare")
                                mVPNService!!.management.stopVPN(false)
                            }
                        }
                    })
                    .setCancelable(false)
                    .show()
        } else {
            // Reusing the stored dialog only updates the country name, and shows the dialog again
            // if it is hidden.
            dialogNotAvailable?.setMessage(String.format(getString(R.string.busy_description), country.countryName.toString()))
            if (!dialogNotAvailable!!.isShowing) dialogNotAvailable!!.show()
        }
    }

    /**
     * Needs ip, country and short code all present, otherwise nothing changes. Only ip and country
     * reach the screen; city is only logged.
     */
    fun showLocationInfo(ip: String?, country: String?, countryShort: String?, city: String?) {
        LogUtils.d("showLocationInfo $ip - $country - $countryShort - $city")
        if (ip == null || country == null || countryShort == null) return
        tv_ip_info.text = country
        tv_ip.text = ip
    }

    /**
     * Asks ConnectionUtils for the public IP details and shows them. Without a network, no request
     * is made and the status line reads "Not connected to internet".
     */
    fun getLocationInfo() {
        val jsonHttpResponseHandler = object : JsonHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<out Header>?, response: JSONObject?) {
                super.onSuccess(statusCode, headers, response)
                LogUtils.d("getLocationInfo: $response")
                showLocationInfo(response?.optString("query"),
                        response?.optString("country"),
                        response?.optString("countryCode"),
                        response?.optString("city"))
                // The data is saved only while OpenVPN is disconnected and nothing is stored yet,
                // so it records the address seen outside the tunnel. onCreate clears it, so each
                // launch takes a fresh reading.
                if (VpnStatus.isVPNDisconnected() && PreferenceUtils.isCurrentDataEmpty(this@MainActivity)) {
                    PreferenceUtils.saveCurrentData(this@MainActivity, response?.optString("query")!!,
                            response.optString("country")!!,
                            response.optString("countryCode")!!,
                            response.optString("city"))
                }
            }

            override fun onFailure(statusCode: Int, headers: Array<out Header>?, responseString: String?, throwable: Throwable?) {
                super.onFailure(statusCode, headers, responseString, throwable)
            }
        }
        if (ConnectionUtils.isConnected(this)) {
            ConnectionUtils.getLocationInfo(jsonHttpResponseHandler)
        } else {
            tv_ip_info.text = "Not connected to internet"
        }
    }


    /**
     * Launch setup. It counts the launch, registers the status receiver and EventBus, reads ad
     * settings, then starts remote config, the one-time pro notice, the ban check and the server
     * data load. View listeners are set later, in createView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Count app launches
        PreferenceUtils.clearCurrentData(this)
        // The new count is logged both as a number and as a "count_N" string, so the third launch
        // logs 3 and "count_3". The same count drives the launchAppCount == 1 Hydra rule in
        // randomConnect.
        PreferenceUtils.logLaunchAppCount(this)
        var count = PreferenceUtils.getLaunchAppCount(this)
        val bundle = Bundle()
        bundle.putInt("count", count)
        val logStr = "count_$count"
        bundle.putString("count_str", logStr)
        logEvent("Open_App_Count", bundle)

        br = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                receiveStatus(context, intent)
            }
        }

        // The stored settings replace the defaults before any ad decision. The CDN flag is global
        // to ConnectionUtils.
        adsInterval = PreferenceUtils.getAdsInterval(this)
        adsIntervalStartApp = PreferenceUtils.getAdsIntervalStartApp(this)
        useChartBoost = PreferenceUtils.isUseChartBoost(this)
        ConnectionUtils.useCDN = PreferenceUtils.isUseTimeCDN(this)

        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(br, IntentFilter(BROADCAST_ACTION))

        getRemoteConfig()

        registerEventBus()

        if (!VpnStatus.isVPNConnecting()) {
            bt_connect?.setBackgroundResource(R.drawable.bg_btn_connect)
        }

        // showOpenVpnStatus sets these extras when it restarts this activity after a connection,
        // so the new instance shows the connected country, the IP and the stop label at once.
        if (intent.hasExtra("countryInfo") && intent.hasExtra("ipInfo")) {
            tv_ip?.text = intent.getStringExtra("ipInfo")
            bt_connect.text = getString(R.string.stop)
            tv_ip_info?.text = intent.getStringExtra("countryInfo")
        }

        checkShowDialogProAvailable()
        checkInBannedCountry()

        getDataFromVPNGate()
    }

    /**
     * fetch(1) accepts cached values no older than one second, so nearly every launch fetches.
     * MainActivityRemoteConfigComplete handles the result.
     */
    fun getRemoteConfig() {
        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        firebaseRemoteConfig?.setConfigSettings(FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build())

        if (firebaseRemoteConfig != null) {
            val task = firebaseRemoteConfig!!.fetch(1)
            task.addOnCompleteListener(this, MainActivityRemoteConfigComplete(this))
        }
    }

    fun showDialogUpdate() {
        if (inBackground) return
        runOnUiThread(MainActivityShowDialogUpdate(this))
    }

    /**
     * Repaints the connect button and the ripple. The first check keeps the cancel look, without
     * touching the ripple, while an in-country connect is animating and OpenVPN isn't active.
     * Otherwise, true shows the ripple and the cancel label. False picks go or stop from
     * VpnStatus.isVPNDisconnected and hides the ripple.
     */
    fun showLoading(loading: Boolean) {
        if (rippleView.isRippleAnimationRunning && (actionAfterGetData == ACTION_RANDOM_IN_COUNTRY_CONNECT || actionAfterGetData == ACTION_RANDOM_IN_COUNTRY_SUPER_VIP_CONNECT) && !VpnStatus.isVPNActive()) {
            bt_connect.setBackgroundResource(R.drawable.bg_btn_connect_null)
            bt_connect.text = getString(R.string.cancel)
            bt_connect.setTextColor(ActivityCompat.getColor(this, R.color.colorPrimaryDark))
            bt_connect.setBackgroundResource(R.drawable.bg_btn_connect_null)
            LogUtils.d("showLoading isLoading = $loading, text = ${bt_connect.text} color = colorPrimaryDark return")
            return
        }
        if (loading) {
            rippleView.visibility = View.VISIBLE
            bt_connect.setBackgroundResource(R.drawable.bg_btn_connect_null)
            bt_connect.text = getString(R.string.cancel)
            bt_connect.setTextColor(ActivityCompat.getColor(this, R.color.colorPrimaryDark))
            rippleView.startRippleAnimation()
            LogUtils.d("showLoading isLoading = $loading, text = ${bt_connect.text} color = colorPrimaryDark")
        } else {
            if (VpnStatus.isVPNDisconnected()) {
                bt_connect.setBackgroundResource(R.drawable.bg_btn_connect)
                bt_connect.text = getString(R.string.go)
                bt_connect.setTextColor(ContextCompat.getColor(this, R.color.color_text_loading))
                LogUtils.d("showLoading isLoading = $loading, text = ${bt_connect.text} color = white return VPNDisconnected")
            } else {
                bt_connect.setBackgroundResource(R.drawable.bg_btn_disconnect)
                bt_connect.text = getString(R.string.stop)
                bt_connect.setTextColor(ContextCompat.getColor(this, R.color.color_text_disconnect))
                LogUtils.d("showLoading isLoading = $loading, text = ${bt_connect.text} color = white return VPNNotDisconnected")
            }
            rippleView.visibility = View.INVISIBLE
            rippleView.stopRippleAnimation()
        }
    }

    /**
     * Loads the selected server's profile off the UI thread through MainActivityPrepareVpn,
     * interrupting any earlier load. currentServer must already be set, as newConnecting does.
     */
    fun prepareVpn() {
        showLoading(true)

        bt_connect.text = getString(R.string.cancel)
        bt_connect.setTextColor(ActivityCompat.getColor(this, R.color.colorPrimaryDark))

        if (threadLoadProfile != null) {
            threadLoadProfile!!.interrupt()
        }
        threadLoadProfile = null
        threadLoadProfile = Thread(MainActivityPrepareVpn(this))
        threadLoadProfile?.start()
    }

    /**
     * Records the server and a fresh stopwatch before asking for VPN permission.
     * VpnService.prepare returns an intent only when the user still has to grant permission. Null
     * means permission is already held, so onActivityResult is called directly with RESULT_OK and
     * follows the same start path.
     */
    fun startVpn() {
        stopwatch = Stopwatch()
        connectedServer = currentServer

        hideCurrentConnection = true
        val vpnPrepareIntent = VpnService.prepare(this)

        if (vpnPrepareIntent != null) {
            VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission,
                    VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT)
            try {
                startActivityForResult(vpnPrepareIntent, RC_START_VPN_PROFILE)
            } catch (ane: ActivityNotFoundException) {

                // Without an activity for the system VPN dialog, the failure is logged as a
                // VpnStatus error and no start follows.
                VpnStatus.logError(R.string.no_vpn_support_image)
            }

        } else {
            onActivityResult(RC_START_VPN_PROFILE, Activity.RESULT_OK, null)
        }
    }

    /**
     * Handles results from the country list, the VPN permission dialog and DisconnectActivity.
     * Only RESULT_OK is acted on, except a refused VPN permission, which resets the button.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RC_SELECT_COUNTRY) {
                if (data == null) return

                // A "country_vip" extra holds a Hydra country as JSON. Gson decodes it, the
                // retries are reset, and it is connected through Hydra with both retry flags off.
                if (data.hasExtra("country_vip")) {
                    numberOfCountryRetry = 0
                    val countryData = Gson().fromJson(data.getStringExtra("country_vip"), com.anchorfree.hydrasdk.api.data.Country::class.java)
                    connectHydraVPN(CountryData(countryData.country, this), false, false)
                } else if (data.hasExtra("country")) {
                    // Any running Hydra session is stopped before an OpenVPN country connect; when
                    // Hydra isn't initialised, this returns at once.
                    disconnectFromVnp()

                    val country = data.getParcelableExtra<Country>("country") ?: return
                    if (ConnectionUtils.isConnected(this)) {
                        selectedSuperVip = country.score == DBHelper.SCORE_SUPER_VIP
                        numberOfCountryRetry = 0

                        val bundle = Bundle()
                        bundle.putString(ACTION_CONNECT_TO_COUNTRY, country.countryCode)
                        logEvent(ACTION_CONNECT_TO_COUNTRY, bundle)

                        LogUtils.d("Click when disconnected ${VpnStatus.mLastLevel} - $mustDisconnect")
                        // With OpenVPN idle, the country connects directly. Otherwise
                        // DisconnectActivity runs first with the country attached, and the request
                        // code records whether the country was super VIP so the follow-up keeps
                        // that flag.
                        if (!VpnStatus.isVPNConnecting() && !VpnStatus.isVPNActive()) {
                            selectedCountry = country
                            randomConnectInCountry(selectedCountry!!, (country.score == DBHelper.SCORE_SUPER_VIP))
                        } else {
                            val intent = Intent(this, DisconnectActivity::class.java)
                            val bundle = Bundle()
                            bundle.putBoolean("KEY_DISCONNECT_TO_CONNECT_TO_OTHER_COUNTRY", true)
                            bundle.putParcelable("KEY_COUNTRY_TO_CONNECT", country)
                            intent.putExtras(bundle)
                            if (country.score != DBHelper.SCORE_SUPER_VIP) {
                                startActivityForResult(intent, RC_DISCONNECT_TO_CONNECT_TO_OTHER_COUNTRY)
                            } else {
                                startActivityForResult(intent, RC_DISCONNECT_TO_CONNECT_TO_OTHER_COUNTRY_SUPER_VIP)
                            }
                        }
                    } else {
                        showDialogNoConnection()
                    }
                }
            } else if (requestCode == RC_START_VPN_PROFILE) {
                // From here until a disconnect or failure path runs, a disconnected status won't
                // reset the button. The profile started is the one loadVpnProfile stored; if the
                // start fails, only a toast is shown.
                mustDisconnect = false

                try {
                    VPNLaunchHelper.startOpenVpn(vpnProfile, baseContext)
                } catch (e: Exception) {
                    makeToast("Failed to start VPN, please try again. If this still happens, please remove me. Sorry about that :(")
                }

            } else if (requestCode == RC_DISCONNECT_TO_CONNECT_TO_OTHER_COUNTRY || requestCode == RC_DISCONNECT_TO_CONNECT_TO_OTHER_COUNTRY_SUPER_VIP) {
                // The country is read back from the result under KEY_COUNTRY_TO_CONNECT, the key
                // it was sent under. Nothing is connected when it is absent.
                mustDisconnect = true

                LogUtils.d("onActivityResult $RC_DISCONNECT_TO_CONNECT_TO_OTHER_COUNTRY" + " data:$data")

                selectedCountry = data?.getParcelableExtra("KEY_COUNTRY_TO_CONNECT")
                LogUtils.d("onActivityResult $RC_DISCONNECT_TO_CONNECT_TO_OTHER_COUNTRY" + " data:${selectedCountry?.countryName}")
                if (selectedCountry != null) {
                    randomConnectInCountry(selectedCountry!!, (requestCode == RC_DISCONNECT_TO_CONNECT_TO_OTHER_COUNTRY_SUPER_VIP))
                }
            } else if (requestCode == RC_DISCONNECT) {
                // A confirmed disconnect cancels switching, clears the pending action and
                // refreshes the location. It then shows an interstitial if one is loaded and the
                // interval has passed; closing that ad requests the next one.
                mustDisconnect = true
                actionAfterGetData = ACTION_NONE
                LogUtils.d("releaseTimer 1840")
                releaseTimer()
                getLocationInfo()
                val lastTimeShowAds = PreferenceUtils.getLastTimeShowAds(this)
                LogUtils.d("LastTimeShowAdmobPopup util now: ${System.currentTimeMillis() - lastTimeShowAds}")
                if (getInterPopup() != null && getInterPopup()!!.isLoaded
                        && (lastTimeShowAds == 0L
                                || System.currentTimeMillis() - lastTimeShowAds > adsInterval)) {
                    PreferenceUtils.saveLastTimeShowAds(this)
                    getInterPopup()?.adListener = object : AdListener() {
                        override fun onAdClosed() {
                            super.onAdClosed()
                            getInterPopup()?.loadAd(getAdRequest())
                        }
                    }
                    getInterPopup()?.show()
                }
            }
        } else if (requestCode == RC_START_VPN_PROFILE) {
            // The VPN permission was refused or cancelled, so the start is dropped and the button
            // goes back to its go state.
            mustDisconnect = true
            getLocationInfo()
            showLoading(false)
            LogUtils.d("showLoading FALSE 921")

            bt_connect?.setBackgroundResource(R.drawable.bg_btn_connect)
            bt_connect.text = getString(R.string.go)
            bt_connect.setTextColor(ContextCompat.getColor(this, R.color.color_text_loading))
        }
    }

    /**
     * Turns currentServer's Base64 config into an OpenVPN profile. The profile is named after the
     * country, added to ProfileManager, and kept for the RC_START_VPN_PROFILE start. Returns false
     * on a decode failure or a read or parse error, and true once the profile is added.
     */
    fun loadVpnProfile(): Boolean {
        var data: ByteArray?
        try {
            data = Base64.decode(currentServer?.configData, Base64.DEFAULT)
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }

        val cp = ConfigParser()
        val isr = InputStreamReader(ByteArrayInputStream(data))
        try {
            cp.parseConfig(isr)
            vpnProfile = cp.convertProfile()
            vpnProfile?.mName = currentServer?.countryLong
            val pm = ProfileManager.getInstance(this)
            pm.addProfile(vpnProfile)
            return true
        } catch (e1: IOException) {
            e1.printStackTrace()
        } catch (e1: ConfigParser.ConfigParseError) {
            e1.printStackTrace()
        }


        return false
    }

    /**
     * Only cancels waitConnectionCountDown. Connection, disconnect and back-navigation paths call
     * it.
     */
    fun releaseTimer() {
        waitConnectionCountDown.cancel()
    }

    /**
     * Records the server that prepareVpn and loadVpnProfile will use.
     */
    fun newConnecting(server: Server, fastConnection: Boolean, autoConnection: Boolean) {
        currentServer = server
        if (currentServer == null) {
            if (connectedServer == null) {
                onBackPressed()
                return
            } else {
                currentServer = connectedServer
            }
        }

    }

    /**
     * Marks the connected profile disconnected. Then, if the bound service has a management
     * interface, OpenVPN is stopped through it.
     */
    fun stopVpn() {
        LogUtils.d("stopVpnPrepare")
        ProfileManager.setConntectedVpnProfileDisconnected(this)

        if (mVPNService != null && mVPNService!!.management != null) {
            LogUtils.d("stopVpnPrepare")
            mVPNService!!.management.stopVPN(false)
        }
    }

    /**
     * Requires VpnStatus.mLastLevel to be non-null when a status broadcast arrives; the value is
     * passed on only to trigger a repaint.
     */
    private fun receiveStatus(context: Context, intent: Intent) {
        val status = VpnStatus.mLastLevel
        changeServerStatus(status!!)
    }

    /**
     * True only when the connected server and the current one share a host name and OpenVPN is
     * active.
     */
    private fun checkStatus(): Boolean {
        return if (connectedServer != null && connectedServer?.hostName == currentServer?.hostName) {
            VpnStatus.isVPNActive()
        } else {
            false
        }
    }

    /**
     * Does nothing while Hydra is connecting. With Hydra logged in, the state is read from Hydra
     * through MainActivityChangeServerStatus; otherwise it comes from VpnStatus. The argument
     * itself doesn't choose the branch.
     */
    fun changeServerStatus(status: VpnStatus.ConnectionStatus) {
        if (connectingHydra) return
        if ((application as App).isInitHydra && HydraSdk.isLoggedIn()) {
            HydraSdk.getVpnState(MainActivityChangeServerStatus(this))
        } else {
            showOpenVpnStatus()
        }
    }

    /**
     * Maps the OpenVPN state onto the UI. Active stops switching, shows stop, logs and saves the
     * connection, then relaunches this activity in the foreground or sends a broadcast in the
     * background. Connecting shows loading. Disconnected resets the button only when
     * mustDisconnect allows it.
     */
    fun showOpenVpnStatus() {
        LogUtils.d("changeServerStatus:[Active = ${VpnStatus.isVPNActive()}] [Connecting = ${VpnStatus.isVPNConnecting()}] Disconnected = ${VpnStatus.isVPNDisconnected()} [status = ${VpnStatus.mLastLevel}] [mustDisconnect = $mustDisconnect]")

        if (VpnStatus.isVPNActive()) {
            LogUtils.d("releaseTimer 2001")
            releaseTimer()
            statusConnection = true
            showLoading(false)
            LogUtils.d("showLoading FALSE 1063")

            bt_connect?.setBackgroundResource(R.drawable.bg_btn_disconnect)
            bt_connect.text = getString(R.string.stop)
            bt_connect.setTextColor(ContextCompat.getColor(this, R.color.color_text_disconnect))

            if (currentServer != null) {
                showLocationInfo(currentServer?.ip, currentServer?.countryLong, currentServer?.countryShort, currentServer?.city)
                val bundle = Bundle()
                bundle.putString("Country_name", currentServer?.countryLong)
                logEvent("Connected_Success", bundle)
            }

            // Saved as JSON. With no current server, each field holds the literal text "null",
            // because toString runs on a null value.
            val objectSaveInfo = JSONObject()
            objectSaveInfo.put("ip", currentServer?.ip.toString())
            objectSaveInfo.put("country_short", currentServer?.countryShort.toString())
            objectSaveInfo.put("country_long", currentServer?.countryLong.toString())
            val strToSaveLastConnected = objectSaveInfo.toString()
            PreferenceUtils.saveLastConnectedInfo(this, strToSaveLastConnected)

            // Each successful super VIP connection uses up one connection from the stored VIP
            // count.
            if (selectedSuperVip) {
                PreferenceUtils.setVipConnectionCount(this,
                        PreferenceUtils.getVipConnectionCount(this) - 1)
            }

            // The relaunch clears the task and starts a fresh MainActivity with the country and IP
            // as extras, which onCreate reads. It follows the interstitial when one is loaded and
            // the interval has passed, and the rate dialog otherwise.
            if (!inBackground) {
                val lastTimeShowAds = PreferenceUtils.getLastTimeShowAds(this)

                if (getInterPopup() != null && getInterPopup()!!.isLoaded && (lastTimeShowAds == 0L
                                || System.currentTimeMillis() - lastTimeShowAds > adsInterval)) {
                    //AdMob
                    getInterPopup()!!.adListener = object : AdListener() {
                        override fun onAdClosed() {
                            super.onAdClosed()
                            val intent = Intent(this@MainActivity, MainActivity::class.java)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

                            intent.putExtra("countryInfo", currentServer?.countryLong)
                            intent.putExtra("ipInfo", currentServer?.ip)
                            this@MainActivity.startActivity(intent)
                        }
                    }
                    getInterPopup()?.show()
                    PreferenceUtils.saveLastTimeShowAds(this)
                } else {
                    //No Ads
                    showRateDialog {
                        val intent = Intent(this@MainActivity, MainActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

                        intent.putExtra("countryInfo", currentServer?.countryLong)
                        intent.putExtra("ipInfo", currentServer?.ip)
                        this@MainActivity.startActivity(intent)
                    }
                }
            } else if (inBackground) {
                // In the background no activity is started; the connection details go out as a
                // CONNECTED_BROADCAST instead.
                val intent = Intent()
                intent.action = BaseActivity.CONNECTED_BROADCAST
                intent.putExtra("countryInfo", currentServer?.countryLong)
                intent.putExtra("ipInfo", currentServer?.ip)
                this@MainActivity.sendBroadcast(intent)
            }

        } else if (VpnStatus.isVPNConnecting()) {
            // A connecting status shows the cancel label and the loading ripple. The status line
            // changes to connecting only when a server is recorded.
            statusConnection = false
            bt_connect.text = getString(R.string.cancel)
            bt_connect.setTextColor(ActivityCompat.getColor(this, R.color.colorPrimaryDark))
            showLoading(true)

            if (currentServer != null) {
                tv_ip_info.text = getString(R.string.connecting)
            }
        } else if (VpnStatus.isVPNDisconnected()) {
            // While mustDisconnect is false, as it is during an OpenVPN start, disconnected
            // reports leave the loading look in place.
            if (mustDisconnect) {
                statusConnection = false
                bt_connect.text = getString(R.string.go)
                bt_connect.setTextColor(ContextCompat.getColor(this, R.color.color_text_loading))
                showLoading(false)
                LogUtils.d("showLoading FALSE 1099")
            }
        }
    }

    /**
     * Back first closes the drawer, then the popup, and only after that leaves the screen. On
     * leaving, the switching timer is cancelled, and the activity finishes if it is the task root.
     */
    override fun onBackPressed() {
        if (drawer_layout?.isDrawerOpen(GravityCompat.START)!!) {
            drawer_layout?.closeDrawer(GravityCompat.START)
            return
        }
        if (rlPopup != null && rlPopup?.visibility == View.VISIBLE) {
            rlPopup?.visibility = View.GONE
            return
        }
        super.onBackPressed()
        LogUtils.d("releaseTimer 2114")
        releaseTimer()

        if (isTaskRoot) {
            finish()
        }
    }


    /**
     * Opens the country list for a result under RC_SELECT_COUNTRY. The show_ads extra is sent at
     * most once per activity instance, because nothing in this class sets houseAdsShown back to
     * false.
     */
    fun showListCountry(listCountry: ArrayList<Country>, openAds: Boolean) {
        val intent = Intent(this, ListCountryActivity::class.java)
        if (openAds && !houseAdsShown) {
            intent.putExtra("show_ads", openAds)
            houseAdsShown = true
        }
        startActivityForResult(intent, RC_SELECT_COUNTRY)
    }

    /**
     * Each resume rebinds OpenVPNService with the START_SERVICE action and refreshes the location.
     * The disconnect-check timer is cancelled, and Hydra's state is queried through
     * MainActivityOnResumeVpnState unless a Hydra connection is in progress.
     */
    override fun onResume() {
        super.onResume()
        bannerLarge?.resume()

        if (connectedServer != null && currentServer?.ip == connectedServer?.ip) {
            hideCurrentConnection = true
        }

        val vpnService = Intent(this, OpenVPNService::class.java)
        vpnService.action = "de.blinkt.openvpn.START_SERVICE"
        isBindedService = bindService(vpnService, mConnection, Context.BIND_AUTO_CREATE)
        getLocationInfo()

        timerCheckDisconnected?.cancel()
        timerCheckDisconnected = null
        if (connectingHydra) return
        if ((application as App).isInitHydra) {
            HydraSdk.getVpnState(MainActivityOnResumeVpnState(this))
        }
    }

    fun showDialogVipDescription() {
        AlertDialog.Builder(this@MainActivity)
                .setTitle("Vip")
                .setView(R.layout.dialog_vip_description)
                .setPositiveButton("Watch trailer", MainActivityVipTrailer())
                .setNegativeButton("Later", MainActivityVipLater())
                .show()
    }

    /**
     * Undoes onResume. It unbinds only after a successful bind, pauses the banner, clears the
     * high-speed button's animation, and dismisses a showing disconnecting dialog so it isn't left
     * on a paused screen.
     */
    override fun onPause() {

        super.onPause()
        if (isBindedService) {
            isBindedService = false
            unbindService(mConnection)
        }

        bannerLarge?.pause()
        timerCheckDisconnected?.cancel()

        bt_high_speed?.clearAnimation()
        if (mDisconnectingDialog != null && mDisconnectingDialog!!.isShowing) {
            mDisconnectingDialog?.dismiss()
            mDisconnectingDialog = null
        }

    }

    /**
     * Releases what onCreate set up: the banner, the status receiver and the EventBus
     * registration.
     */
    override fun onDestroy() {
        super.onDestroy()

        bannerLarge?.destroy()
        unregisterReceiver(br)
        unregisterEventBus()
    }

    /**
     * Shows the pro-app promotion, which opens the store page for this package name plus "pro".
     * The window width is set after show, once the dialog window holds its content.
     */
    fun showDialogInstallProApp() {
        val dialog = Dialog(this, R.style.Custom_Dialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.layout_promotion)
        dialog.findViewById<View>(R.id.tvCallToActionPro).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                DeviceUtils.openAppInStore(this@MainActivity, packageName + "pro")
                logEvent("Click_Go_Pro_Install")
            }
        })
        dialog.setCanceledOnTouchOutside(true)
        dialog.setCancelable(true)
        dialog.show()
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        logEvent("Click_Go_Pro")
    }

    /**
     * Shows the pro notice only once. The stored flag is set before the dialog appears, so
     * dismissing it in any way still counts.
     */
    fun checkShowDialogProAvailable() {
        if (PreferenceUtils.isShowDescriptionProVersion(this)) {
            return
        }

        PreferenceUtils.setShowDescriptionProVersion(this)
        AlertDialog.Builder(this)
                .setTitle(R.string.notify_pro_version_title)
                .setMessage(R.string.notify_pro_version)
                .setPositiveButton(R.string.i_know, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        logEvent("Click_Go_Pro_I_Know")
                    }
                })
                .show()
    }

    /**
     * Pulses the high-speed button between full size and 80% in 500 ms steps. The end of each
     * animation starts the opposite scale, so the pulse keeps repeating.
     */
    fun scaleProText(scaleIn: Boolean) {
        val scale = if (scaleIn) 1f else 0.8f
        bt_high_speed?.let {
            it.animate()
                    .scaleX(scale).scaleY(scale).setDuration(500)
                    .setListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animation: Animator?) {
                            //Do nothing
                        }

                        override fun onAnimationCancel(animation: Animator?) {
                            //Do nothing
                        }

                        override fun onAnimationStart(animation: Animator?) {
                            //Do nothing
                        }

                        override fun onAnimationEnd(animation: Animator?) {
                            // Pulse back and forth
                            scaleProText(!scaleIn)
                            bt_high_speed?.clearAnimation()
                        }

                    }).start()
        }
    }

    /**
     * EventBus throws when a subscriber registers twice, so both methods check the registration
     * first.
     */
    fun registerEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    fun unregisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
    }

    /**
     * Reacts to a LoginHydraVPN event with an anonymous Hydra login. Success goes on to fetch the
     * Hydra country list. Both outcomes clear isLoggingIn and log an event.
     */
    @Subscribe
    fun loginHydras(loginHydraVPN: LoginHydraVPN) {
        HydraSdk.login(AuthMethod.anonymous(), object : com.anchorfree.hydrasdk.callbacks.Callback<User> {
            override fun success(user: User) {
                isLoggingIn = false
                LogUtils.d("Login Hydra Success")
                autoGetListCountry()
                logEvent("LOGIN_HYDRA_SUCCESS")
            }

            override fun failure(e: HydraException) {
                isLoggingIn = false
                LogUtils.d("Login Hydra Failed")
                logEvent("LOGIN_HYDRA_FAILED")
            }

        })
    }

    /**
     * Fetches Hydra countries only when Hydra is initialised, no request is running and no
     * countries are held yet. The loading flag is set before the request, and
     * MainActivityAutoGetListCountry handles the reply. Without a Hydra login, no request is made.
     */
    private fun autoGetListCountry() {
        if (!(application as App).isInitHydra) return
        if (isLoadingCountries) return
        if (listCountryData.isNotEmpty()) return
        isLoadingCountries = true
        if (HydraSdk.isLoggedIn()) {
            HydraSdk.countries(MainActivityAutoGetListCountry(this))
        }
    }

    /**
     * Skipped when DeviceUtils reports that a VPN is already running. Only the permissions
     * "undefined" and "yes" go on, compared case-sensitively, unlike the checks elsewhere.
     * MainActivityCheckInBanned receives both country-code lists on the UI thread.
     */
    private fun checkInBannedCountry() {
        val listCountryActive = mutableListOf("IR", "IQ", "JO",
                "SY", "PK", "IN")
        val listCountryRecommend = mutableListOf("RU", "US", "CA", "PT", "JP",
                "IT", "KR", "SG", "DE", "NZ", "NL", "GB", "BR", "FR",
                "AU", "VN", "MX", "SA", "AE", "UAE")
        if (DeviceUtils.checkVPNStatus(this)) return
        LogUtils.d("StartCheckInBannedCountry")
        val vipPermission = PreferenceUtils.getVipPermission(this)
        if (vipPermission == "undefined" || vipPermission == "yes") {
            runOnUiThread(MainActivityCheckInBanned(this, listCountryActive, listCountryRecommend))
        }
    }

    /**
     * Reads Hydra's state first; MainActivityConnectHydraVpn receives the country and both retry
     * flags and acts from that state. Does nothing when Hydra isn't initialised.
     */
    fun connectHydraVPN(countryData: CountryData, retryRandom: Boolean = false, retryInCountry: Boolean = false) {
        if (!(application as App).isInitHydra) return
        HydraSdk.getVpnState(MainActivityConnectHydraVpn(this, countryData, retryRandom, retryInCountry))
    }

    /**
     * Removing pending posts first keeps a single refresh loop running.
     */
    fun startUIUpdateTask() {
        stopUIUpdateTask()
        mUIHandler.post(mUIUpdateRunnable)
    }

    /**
     * After the loop is removed, one last updateUI runs so the screen matches the final state.
     */
    protected fun stopUIUpdateTask() {
        mUIHandler.removeCallbacks(mUIUpdateRunnable)
        updateUI()
    }

    /**
     * Turns Hydra and VPN errors into toasts, first by exception type, then by numeric code or
     * content string. Errors of any other type show nothing.
     */
    fun handleError(e: Throwable) {
        if (e is NetworkRelatedException) {
            makeToast("Check internet connection")
        } else if (e is VPNException) {
            when (e.code) {
                181 -> makeToast("Connection with vpn service was lost")
                -5 -> makeToast("User revoked vpn permissions")
                191 -> makeToast("Client traffic exceeded")
                -7 -> makeToast("User canceled to grant vpn permissions")
                else -> makeToast("Error in VPN Service")
            }
        } else if (e is ApiHydraException) {
            when (e.content) {
                "NOT_AUTHORIZED" -> makeToast("User unauthorized")
                "TRAFFIC_EXCEED" -> makeToast("Server unavailable")
                else -> makeToast("Other error. Check RequestException constants")
            }
        }
    }

    private val mUIHandler = Handler(Looper.getMainLooper())
    /**
     * Refreshes the UI and re-posts itself every 10000 ms on the main looper, until
     * stopUIUpdateTask removes it.
     */
    val mUIUpdateRunnable: Runnable = object : Runnable {
        override fun run() {
            updateUI()

            mUIHandler.postDelayed(this, 10000)
        }
    }

    /**
     * Repaints from Hydra. It shows the selected VIP country name, then maps IDLE, CONNECTED and
     * the three connecting states onto the button. Other states and query failures change nothing,
     * and the Hydra query is skipped when Hydra isn't initialised.
     */
    fun updateUI() {
        if (selectedVipCountry != null && selectedVipCountry!!.code.isNotEmpty()) {
            tv_ip_info.text = selectedVipCountry?.name
        }
        if ((application as App).isInitHydra) {
            HydraSdk.getVpnState(object : com.anchorfree.hydrasdk.callbacks.Callback<VPNState> {
                override fun success(vpnState: VPNState) {
                    when (vpnState) {
                        VPNState.IDLE -> {
                            bt_connect.setText(R.string.go)
                            tv_ip_info.setText(R.string.disconnected)
                            showLoading(false)
                        }
                        VPNState.CONNECTED -> {
                            bt_connect?.setBackgroundResource(R.drawable.bg_btn_disconnect)
                            bt_connect.text = getString(R.string.stop)
                            bt_connect.setTextColor(ContextCompat.getColor(this@MainActivity, R.color.color_text_disconnect))
                            tv_ip_info?.let {
                                it.text = selectedVipCountry?.name
                            }
                        }

                        VPNState.CONNECTING_VPN, VPNState.CONNECTING_CREDENTIALS, VPNState.CONNECTING_PERMISSIONS -> {
                            bt_connect.setText(R.string.stop)
                            tv_ip_info.text = getString(R.string.connecting)
                            showLoading(true)
                        }
                        else -> {
                        }
                    }
                }

                override fun failure(e: HydraException) {
                }
            })
        }
    }

    var mDisconnectingDialog: Dialog? = null
    /**
     * Each read builds a new dialog that can't be cancelled, so mDisconnectingDialog keeps the one
     * actually shown, for later dismissal.
     */
    private val disconnectingDialog: Dialog
        get() {
            val dialog = Dialog(this)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_disconnecting)
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            return dialog
        }

    /**
     * Stops Hydra and the OpenVPN management connection. Without Hydra initialised, it returns at
     * once and the callback never runs. On success, flags are cleared, the UI refreshed and the
     * refresh loop stopped before the callback runs. The error path clears the flags and the
     * dialog but skips the callback. The dialog is shown only in the foreground.
     */
    fun disconnectFromVnp(calback: () -> Unit = MainActivityDisconnectDefault()) {
        if (!(application as App).isInitHydra) return
        if (!inBackground) {
            mDisconnectingDialog = disconnectingDialog
            mDisconnectingDialog?.show()
        }
        HydraSdk.stopVPN("m_ui", object : CompletableCallback {
            override fun complete() {
                connectedHydra = false
                connectingHydra = false

                if (mVPNService != null && mVPNService!!.management != null) {
                    LogUtils.d("stopVpnPrepare")
                    mVPNService!!.management.stopVPN(false)
                }
                updateUI()
                getLocationInfo()
                stopUIUpdateTask()
                if (!inBackground) {
                    mDisconnectingDialog?.dismiss()
                    mDisconnectingDialog = null
                }
                calback()
            }

            override fun error(e: HydraException) {
                connectedHydra = false
                connectingHydra = false

                if (mVPNService != null && mVPNService!!.management != null) {
                    LogUtils.d("stopVpnPrepare")
                    mVPNService!!.management.stopVPN(false)
                }

                if (!inBackground) {
                    mDisconnectingDialog?.dismiss()
                    mDisconnectingDialog = null
                }
                updateUI()
            }
        })
    }

    /**
     * Picks evenly from the same 27 codes that randomConnectInCountry accepts, so each has a 1 in
     * 27 chance.
     */
    fun generateRandomCountryData(): CountryData {
        val listCountryHydra = arrayListOf("de", "no", "ru", "hk", "jp",
                "dk", "fr", "ua", "br", "se", "sg", "gb", "id", "ie",
                "us", "ca", "ch", "in", "mx", "it", "es", "ar", "au",
                "cz", "ro", "nl", "tr")
        return CountryData(listCountryHydra[Random().nextInt(listCountryHydra.size)], this)
    }

    /**
     * Clears both the Hydra attempt count and the OpenVPN retry count. The next random connect
     * then goes back to OpenVPN, unless another isHydraOk reason applies.
     */
    fun resetFailedCount() {
        connectHydraCount = 0
        numberOfCountryRetry = 0
    }

    /**
     * With preloaded native ads, the custom dialog layout is used. Both forms offer confirm,
     * handled by MainActivityDisconnectHydraConfirm, and cancel.
     */
    fun showDisconnectDialogHydra() {
        if (BaseActivity.listNativeAds.isNotEmpty()) {
            getDialogWithId(R.layout.dialog_base, true, R.string.title_cancel, R.string.cancel_connection_query)
                    .setPositiveButton(R.string.cancel_connection, MainActivityDisconnectHydraConfirm(this))
                    .setNegativeButton(R.string.cancel, MainActivityDisconnectHydraCancel())
                    .show()
        } else {
            AlertDialog.Builder(this)
                    .setTitle(R.string.title_cancel)
                    .setMessage(R.string.cancel_connection_query)
                    .setNegativeButton(R.string.cancel, MainActivityDisconnectHydraCancel())
                    .setPositiveButton(R.string.cancel_connection, MainActivityDisconnectHydraConfirm(this))
                    .show()
        }
    }


    /**
     * Details of the remove_ads product. Set only when loadBillingProducts gets a non-empty
     * result, and read by the purchase flow.
     */
    var skuRemoveAds: SkuDetails? = null
    var billingClient: BillingClient? = null

    /**
     * Creates the Play Billing client and connects it. A successful connection loads the product
     * and the purchase history. A failed or lost connection loads ads unless remove_ads is already
     * recorded.
     */
    private fun initBillingClient() {
        billingClient = BillingClient.newBuilder(this)
                .setListener(object : PurchasesUpdatedListener {
                    // When a purchase includes remove_ads, in any case, it is stored, the ad area
                    // is hidden, the app-wide popup removed, the preloaded native ads dropped and
                    // the button relabelled.
                    override fun onPurchasesUpdated(responseCode: Int, purchases: MutableList<Purchase>?) {
                        if (responseCode == BillingClient.BillingResponse.OK
                                && purchases != null
                                && purchases.any { it.sku.equals("remove_ads", true) }) {
                            PreferenceUtils.savePurchasedRemoveAds(this@MainActivity)
                            rl_ads?.visibility = View.GONE
                            App.getInstance().removePopup()

                            if (BaseActivity.listNativeAds.isNotEmpty()) {
                                BaseActivity.listNativeAds.clear()
                            }

                            bt_high_speed?.text = getString(R.string.pro_version)
                            makeToast("Remove ads successfully")
                        }
                    }

                })
                .build()
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(responseCode: Int) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    LogUtils.d("BILLING | startConnection | RESULT OK")
                    loadBillingProducts()
                } else {
                    LogUtils.d("BILLING | startConnection | RESULT: $responseCode")
                    if (!PreferenceUtils.isPurchasedRemoveAds(this@MainActivity)) {
                        initAds()
                    }
                }
            }

            override fun onBillingServiceDisconnected() {
                LogUtils.d("BILLING | onBillingServiceDisconnected | DISCONNECTED")
                if (!PreferenceUtils.isPurchasedRemoveAds(this@MainActivity)) {
                    initAds()
                }
            }

        })
    }

    /**
     * Runs only with a ready client. The product query stores the first result. The
     * purchase-history query decides about ads: a remove_ads entry restores the purchase, no entry
     * loads ads, and a failed query falls back to the stored flag.
     */
    private fun loadBillingProducts() {
        if (billingClient?.isReady == true) {
            val params = SkuDetailsParams.newBuilder()
                    .setSkusList(listOf("remove_ads"))
                    .setType(BillingClient.SkuType.INAPP)
                    .build()
            billingClient?.querySkuDetailsAsync(params) { responseCode, skuDetailsList ->
                if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {
                    for (skuDetail in skuDetailsList) {
                        LogUtils.d("SkuDetail: ${skuDetail.description}")
                    }
                    if (skuDetailsList.size > 0) skuRemoveAds = skuDetailsList.first()
                } else {
                    LogUtils.d("Can't querySkuDetailsAsync, responseCode: $responseCode")
                }
            }
            billingClient?.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP) { responseCode, purchaseHistoryList ->
                logEvent("Query_Purchase", Bundle().apply {
                    putString("Response", "$responseCode")
                })
                if (responseCode == BillingClient.BillingResponse.OK) {
                    var result = false
                    if (purchaseHistoryList != null) {
                        for (item in purchaseHistoryList) {
                            LogUtils.d("BILLING HISTORY: ${item?.sku}")
                            if (item?.sku.toString().equals("remove_ads", true)) {
                                result = true
                            }
                        }
                    }

                    if (!result) {
                        initAds()
                    } else {
                        // Restore the purchase found in the history
                        PreferenceUtils.savePurchasedRemoveAds(this)
                        rl_ads?.removeAllViews()
                        val vipPermission = PreferenceUtils.getVipPermission(this)
                        // Same button rule as createView. A buyer keeps the high-speed button as
                        // the pro label only with yes or vip permission, a logged-in Hydra, VIP
                        // country data and Hydra switching enabled; any missing condition hides
                        // it.
                        if (vipPermission.equals("yes", true)
                                || vipPermission.equals("vip", true)) {

                            if ((application as App).isInitHydra && HydraSdk.isLoggedIn()) {
                                if (PreferenceUtils.getListVipCountryData(this).isNotEmpty() && PreferenceUtils.isEnableSwitchToHydra(this)) {
                                    if ((application as App).isInitHydra) {
                                        bt_high_speed?.setText(R.string.pro_version)
                                    } else {
                                        bt_high_speed?.visibility = View.GONE
                                    }
                                } else {
                                    bt_high_speed?.visibility = View.GONE
                                }
                            } else {
                                bt_high_speed?.visibility = View.GONE
                            }
                        } else {
                            bt_high_speed?.visibility = View.GONE
                        }
                    }
                    // The app-wide flag follows the history result, and is true only when
                    // remove_ads was found.
                    App.getInstance().isRemovedAds = result
                } else {
                    if (PreferenceUtils.isPurchasedRemoveAds(this)) {
                        rl_ads?.removeAllViews()

                        val vipPermission = PreferenceUtils.getVipPermission(this)
                        if (vipPermission.equals("yes", true)
                                || vipPermission.equals("vip", true)) {
                            if ((application as App).isInitHydra && HydraSdk.isLoggedIn()) {
                                if (PreferenceUtils.getListVipCountryData(this).isNotEmpty() && PreferenceUtils.isEnableSwitchToHydra(this)) {
                                    if ((application as App).isInitHydra) {
                                        bt_high_speed?.setText(R.string.pro_version)
                                    } else {
                                        bt_high_speed?.visibility = View.GONE
                                    }
                                } else {
                                    bt_high_speed?.visibility = View.GONE
                                }
                            } else {
                                bt_high_speed?.visibility = View.GONE
                            }
                        } else {
                            bt_high_speed?.visibility = View.GONE
                        }
                        App.getInstance().isRemovedAds = true
                    } else {
                        initAds()
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Held in the companion, so every instance shares one OpenVPN service reference, including
         * the instance restarted after a connection. Callers check it and its management interface
         * before stopping.
         */
        var mVPNService: OpenVPNService? = null

        /**
         * The request codes differ so onActivityResult can tell the screens apart; the ACTION_
         * numbers are the values actionAfterGetData takes.
         */
        val RC_START_VPN_PROFILE = 70
        val RC_SELECT_COUNTRY = 8888
        val ACTION_DISCONNECT = "Action_Disconnect"
        val ACTION_NONE = 2211
        val ACTION_RANDOM_CONNECT = 1235
        val ACTION_RANDOM_IN_COUNTRY_CONNECT = 4321
        val ACTION_RANDOM_IN_COUNTRY_SUPER_VIP_CONNECT = 1234
        val ACTION_CONNECT_RANDOM = "Action_Connect_Random"
        val ACTION_CONNECT_TO_COUNTRY = "Action_Connect_Country"
        val ACTION_CONNECT_RESULT = "Action_Connect_Result"
        val RC_DISCONNECT_TO_CONNECT_TO_OTHER_COUNTRY = 6969
        val RC_DISCONNECT_TO_CONNECT_TO_OTHER_COUNTRY_SUPER_VIP = 6669
        val RC_DISCONNECT = 9696

        /**
         * With MAX_RETRY at 2, the fourth connect attempt is the first that can switch to Hydra.
         */
        val MAX_RETRY = 2
        val MAX_RETRY_GET_DATA_ALL = 1

        /**
         * Every call to startVpn replaces it with a new Stopwatch.
         */
        var stopwatch: Stopwatch? = null
    }

}
