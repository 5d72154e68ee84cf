/*
 * Base activity for the app's screens. Each subclass supplies a layout id and a createView hook,
 * which onCreate calls after setting the content view; onCreate then creates the shared DBHelper
 * on first use and registers a receiver for the connected broadcast. The companion object holds
 * process-wide state that every subclass instance reads and writes: the DB helper, the connected
 * server, preloaded native ads, country codes already seen, and the API failure counter. Server
 * data comes from a bundled asset file or from remote requests, and each path clears the country
 * and server tables and refills them on a background thread. After a connection, the dialogs
 * choose between a rate prompt and a connected prompt, and they embed a randomly picked preloaded
 * native ad when one is available.
 */
package lorredor.vpn

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import lorredor.vpn.utils.ConnectionUtils
import lorredor.vpn.utils.DeviceUtils
import lorredor.vpn.utils.LogUtils
import lorredor.vpn.utils.PreferenceUtils

import com.freevpnhotspot.maxvpn.R
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.google.firebase.analytics.FirebaseAnalytics
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.TextHttpResponseHandler
import com.renveto.easyvpnfree.App
import com.renveto.easyvpnfree.database.DBHelper
import com.renveto.easyvpnfree.model.Country
import com.renveto.easyvpnfree.model.Server
import com.renveto.easyvpnfree.util.TotalTraffic

import cz.msebera.android.httpclient.Header

import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.io.InputStream
import java.io.InputStreamReader
import java.util.Random

import org.json.JSONArray
import org.json.JSONObject

/**
 * Subclasses must implement getLayoutId and createView; lifecycle overrides here call super first,
 * so subclasses overriding them should call super to keep inBackground, the traffic save and
 * receiver unregistration working.
 */
abstract class BaseActivity : AppCompatActivity() {
    protected var hideCurrentConnection: Boolean = false
    /**
     * Screen dimensions from DeviceUtils, assigned at the end of onCreate after createView has
     * run, so both are still 0 inside createView.
     */
    protected var widthWindow: Int = 0
    protected var heightWindow: Int = 0

    protected var localeCountries: Map<String, String>? = null

    /**
     * Assigned in onCreate from the App singleton; logEvent silently does nothing while this is
     * null.
     */
    protected var firebaseAnalytics: FirebaseAnalytics? = null

    //alert dialog
    var alertDialogConnected: AlertDialog? = null
    /**
     * Built on first need and then reused; later calls only re-show it, so its button callbacks
     * keep the completion captured when it was first built.
     */
    var alertDialogRate: AlertDialog? = null


    /**
     * True between onPause and onResume; the receiver and both dialog methods check it so no
     * dialog is shown for a screen that is not in the foreground.
     */
    var inBackground = false
    /**
     * Reset on every getDataAll2 call, including retries, so the time logged in parseListVPNData2
     * covers only the last attempt.
     */
    var startTimeGetDataAll: Long = 0

    /**
     * Each registered activity instance owns one of these receivers, so every live, foreground,
     * non-MainActivity screen reacts to a connected broadcast by running the rate-dialog flow with
     * a completion that relaunches MainActivity carrying the countryInfo and ipInfo extras.
     */
    var brConnected : BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (!inBackground && this@BaseActivity !is MainActivity) {
                val countryInfo = intent?.getStringExtra("countryInfo")
                val ipInfo = intent?.getStringExtra("ipInfo")
                showRateDialog {
                    this@BaseActivity.startActivity(
                        Intent(this@BaseActivity, MainActivity::class.java).also {
                            // NEW_TASK combined with CLEAR_TASK finishes the activities already in
                            // the task, so MainActivity starts as the only screen.
                            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            it.putExtra("countryInfo", countryInfo)
                            it.putExtra("ipInfo", ipInfo)
                        }
                    )
                    // Zero animation resources suppress the transition between this screen and the
                    // relaunched MainActivity.
                    this@BaseActivity.overridePendingTransition(0, 0)
                }
            }
        }
    }

    companion object {
        /**
         * Shared by all activities through the companion object; nothing in this class assigns it.
         */
        var connectedServer: Server? = null
        /**
         * Created lazily by the first activity's onCreate with that activity as context, and
         * reused by every later instance.
         */
        var dbHelper: DBHelper? = null
        /**
         * Country codes already emitted by buildListLocalBackupCountry; nothing in this class
         * clears it, so a repeated call only returns codes that were not seen before.
         */
        val listCountryExist: MutableList<String> = ArrayList()
        /**
         * Filled by the loader in loadNativeAds; loadNativeAds returns early once it holds
         * anything, and showConnectedDialog does nothing while it is empty.
         */
        val listNativeAds: MutableList<UnifiedNativeAd> = ArrayList()
        /**
         * Shared by getDataAll2 and getDataFromVPNGate. Each failure increments it and a retry
         * runs only while it is below 4, so from 0 there are at most 4 requests: counts 1, 2 and 3
         * retry, and count 4 stops. Nothing here resets it, so failures of one method use up
         * retries of the other.
         */
        var dataAllFailCount = 0
        /**
         * Action name that registerConnectedBroadcast filters on; the setter is private, so only
         * the companion can change it.
         */
        var CONNECTED_BROADCAST = "connected_broadcast_219080"
            private set
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Splash and full-screen ad screens drop the title bar and go fullscreen;
        // requestWindowFeature has to run before setContentView or the window rejects it.
        if (this is SplashActivity || this is FullAdsActivity) {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }
        setContentView(getLayoutId())
        // Assigned before createView so that subclasses can log events from createView.
        firebaseAnalytics = App.getInstance().getFirebaseAnalytics()
        // On the first activity of the process, dbHelper is still null during this call because it
        // is created on the next line.
        createView()
        if (dbHelper == null) {
            dbHelper = DBHelper(this)
        }
        // Registered on every create and unregistered in onDestroy, so each instance keeps one
        // registration for its lifetime.
        registerConnectedBroadcast()
        widthWindow = DeviceUtils.getScreenWidth(this)
        heightWindow = DeviceUtils.getScreenHeight(this)
    }

    override fun onPause() {
        super.onPause()
        inBackground = true
        // Traffic totals are saved on every pause, so they persist even if the process is killed
        // in the background.
        TotalTraffic.saveTotal()
    }

    override fun onResume() {
        super.onResume()
        inBackground = false
    }

    /**
     * Resource id passed to setContentView in onCreate.
     */
    abstract fun getLayoutId(): Int

    /**
     * Called once from onCreate after the content view and analytics are set, but before dbHelper
     * exists on first launch and before widthWindow and heightWindow are measured.
     */
    abstract fun createView()

    /**
     * Returns null when dbHelper is not yet created or when the helper finds no server, and logs
     * either result.
     */
    public fun getRandomServer(): Server? {
        return dbHelper?.getRandomServer().also {
            if (it == null)
                LogUtils.d("RANDOM SERVER SELECTED: NULL")
            if (it != null)
                LogUtils.d("RANDOM SERVER SELECTED: " + it.ip + " - " + it.countryLong)
        }
    }

    /**
     * Same null handling and logging as getRandomServer, but reads from the helper's local-backup
     * selection.
     */
    public fun getRandomServerLocalBackup(): Server? {
        return dbHelper?.getRandomServerLocalBackup().also {
            if (it == null)
                LogUtils.d("RANDOM SERVER LOCAL BACKUP SELECTED: NULL")
            if (it != null)
                LogUtils.d("RANDOM SERVER LOCAL BACKUP SELECTED: " + it.ip + " - " + it.countryLong)
        }
    }

    /**
     * Delegates the country filter to DBHelper and returns null if dbHelper is unset or no server
     * matches.
     */
    public fun getRandomServerFromCountry(country: Country): Server? {
        return dbHelper?.getRandomServerFromCountry(country).also {
            if (it == null)
                LogUtils.d("RANDOM SERVER SELECTED: NULL")
            if (it != null)
                LogUtils.d("RANDOM SERVER SELECTED: " + it.ip + " - " + it.countryLong)
        }
    }

    /**
     * A null message still shows a toast, with the literal text "null", so callers always get
     * visible feedback.
     */
    fun makeToast(msg: String?) {
        if (msg != null) {
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(this, "null", Toast.LENGTH_LONG).show()
        }
    }

    fun makeToast(msgId: Int) {
        // Resolves the string resource first; an unknown id throws from getString before any toast
        // appears.
        return makeToast(getString(msgId))
    }

    /**
     * Yes shares a store link built from this package name; No has an empty handler and only
     * dismisses the dialog.
     */
    fun showDialogShareApp() {
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(R.string.share_app)
            .setMessage(R.string.share_app_description)
            .setPositiveButton(R.string.yes, { p0, p1 ->
                DeviceUtils.shareLink(
                    this,
                    "https://play.google.com/store/apps/details?id=" + this@BaseActivity.getPackageName()
                )
            })
            .setNegativeButton(R.string.no, { p0, p1 ->

            })
            .show()
    }

    fun showFAQ() {
        startActivity(Intent(this, FAQActivity::class.java))
    }

    fun logEvent(action: String) {
        // Sends the event with an empty parameter bundle.
        return logEvent(action, Bundle())
    }

    /**
     * Spaces and dots become underscores before logging, since analytics event names accept only
     * letters, digits and underscores; for example "Load API.v2" is logged as "Load_API_v2".
     */
    fun logEvent(action: String, bundle: Bundle) {
        firebaseAnalytics?.logEvent(
            action.replace(" ", "_").replace(".", "_"),
            bundle
        )
    }

    /**
     * On a worker thread, clears both tables, saves each object from the bundled serverbackup.json
     * as a local-backup server, and posts completion to the UI thread. The country table is
     * cleared here but not refilled by this method.
     */
    fun saveLocalBackupToDB(completion: () -> Unit) {
        Thread(Runnable {
            val startTime = System.currentTimeMillis()
            dbHelper?.clearListCountry()
            dbHelper?.clearListServer()
            val listServerLocalBackup = getFileFromAssets("serverbackup.json")
            for (index in 0 until listServerLocalBackup.length()) {
                dbHelper?.saveServerLocalBackup(listServerLocalBackup.optJSONObject(index))
            }
            LogUtils.d("ListServerLocalBackupSize:" + listServerLocalBackup.length())

            val endTime = System.currentTimeMillis()
            // The difference in milliseconds is divided by 1000f to give seconds; for example,
            // 2500 ms is logged as 2.5.
            val timeToSaveLocalBackup = (endTime - startTime) / 1000f
            LogUtils.d("TimeToSaveLocalBackupToDB: $timeToSaveLocalBackup")
            runOnUiThread {
                completion.invoke()
            }
        }).start()
    }

    private fun buildJSONObjectCountry(name: String, code: String): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("name", name)
        jsonObject.put("code", code)
        return jsonObject
    }

    /**
     * Builds one {name, code} object per CountryShort value not yet in listCountryExist, in input
     * order. For example, entries JP, JP, US give two objects, JP and US, and both codes are added
     * to the shared list.
     */
    fun buildListLocalBackupCountry(jsonArrayServerBackup: JSONArray): JSONArray {
        val jsonArray = JSONArray()
        for (index in 0 until jsonArrayServerBackup.length()) {
            val jsonObject = jsonArrayServerBackup.optJSONObject(index)
            val key = jsonObject.optString("CountryShort")
            if (!listCountryExist.contains(key.toString())) {
                val name = jsonObject.optString("CountryLong")
                val countryJSON = buildJSONObjectCountry(name, key)
                jsonArray.put(countryJSON)
                listCountryExist.add(key.toString())
                LogUtils.d("Adding $key")
            }
        }
        return jsonArray
    }

    /**
     * Reads assets/backup/<fileName> into one string, joining lines without separators, and parses
     * it as a JSON array. Any read error is swallowed and keeps the text read so far; if the asset
     * cannot be opened, the string is empty and the JSONArray constructor throws JSONException to
     * the caller.
     */
    fun getFileFromAssets(fileName: String): JSONArray {
        val stringBuilder = StringBuilder()
        var iReader: InputStreamReader? = null
        var iStream: InputStream? = null
        var bReader: BufferedReader? = null
        try {
            iStream = assets.open("backup/" + fileName)
            iReader = InputStreamReader(iStream)
            bReader = BufferedReader(iReader)
            // The end of the file ends this loop by an exception caught below
            do {
                val line: String = bReader.readLine()
                stringBuilder.append(line)
            } while (line != null)
        } catch (e: Exception) {
        } finally {
            // All three closes share one try, so an exception from an earlier close skips the
            // later ones.
            try {
                iReader?.close()
                iStream?.close()
                bReader?.close()
            } catch (e: Exception) {
            }
        }
        return JSONArray(stringBuilder.toString())
    }

    /**
     * Does nothing if ads are already cached or the user bought ad removal; otherwise it asks for
     * 2 native ads, and each one that arrives is appended to the shared list.
     */
    protected fun loadNativeAds() {
        if (listNativeAds.isNotEmpty()) return

        if (PreferenceUtils.isPurchasedRemoveAds(this)) return
        val adLoader = AdLoader.Builder(this, "ca-app-pub-0000000000000000/0000000000")
            .forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener { unifiedNativeAd ->
                listNativeAds.add(unifiedNativeAd)
            })
            .withAdListener(object : com.google.android.gms.ads.AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    LogUtils.d("onAdLoaded Native")
                }

                // Failures are only logged, so the list stays empty and the next loadNativeAds
                // call tries again.
                override fun onAdFailedToLoad(errorCode: Int) {
                    super.onAdFailedToLoad(errorCode)

                    LogUtils.d("onAdFailedToLoad Native " + errorCode)
                }
            })
            .build()
        // Second argument is the number of ads requested in this load.
        adLoader.loadAds(getAdRequest(), 2)
    }

    /**
     * Builds a request with a fixed set of registered test devices.
     */
    fun getAdRequest(): AdRequest {
        return AdRequest.Builder()
            .addTestDevice("2339AF4BA21E5CA2612E160845A2C758")
            .addTestDevice("AA76BCB17065725CC921FF3121F354FB")
            .addTestDevice("2339AF4BA21E5CA2612E160845A2C758")
            .addTestDevice("24FD0777473912ACF69EFC95CACE40D0")
            .build()
    }


    /**
     * Binds the ad's headline, call to action, icon and advertiser to the views in ad_view.
     * setNativeAd comes last because the SDK needs the asset views assigned before the ad is
     * attached.
     */
    private fun populateUnifiedNativeAdView(nativeAd: UnifiedNativeAd, adView: UnifiedNativeAdView) {
        // Set the media view.
        val mediaView = adView.findViewById<MediaView>(R.id.ad_media)
        adView.mediaView = mediaView
        mediaView.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View?, child: View?) {
            }

            override fun onChildViewRemoved(parent: View?, child: View?) {
                child?.also {
                    if (it is ImageView) {
                        it.scaleType = ImageView.ScaleType.CENTER_CROP
                    }
                }
            }
        })

        // Set other ad assets.
        adView.headlineView = adView.findViewById(R.id.ad_headline)
        adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)
        adView.iconView = adView.findViewById(R.id.ad_app_icon)
        adView.advertiserView = adView.findViewById(R.id.ad_advertiser)

        (adView.headlineView as TextView).text = nativeAd.headline

        // Hide the optional assets the ad does not have.
        if (nativeAd.callToAction == null) {
            adView.callToActionView.visibility = View.INVISIBLE
        } else {
            adView.callToActionView.visibility = View.VISIBLE
            (adView.callToActionView as TextView).text = nativeAd.callToAction
        }

        // The icon uses GONE and takes no space when missing, while the call to action and the
        // advertiser use INVISIBLE and keep their space.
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

        adView.setNativeAd(nativeAd)
    }

    /**
     * Inflates layoutId, fills tvContent from messageId or hides it, and shows a native ad only
     * when showAds is set, ads are cached and the host is MainActivity. It returns a
     * non-cancelable builder with the title set, so callers add buttons and call show.
     */
    public fun getDialogWithId(
        layoutId: Int,
        showAds: Boolean = false,
        titleId: Int,
        messageId: Int? = null
    ): AlertDialog.Builder {
        val builder = AlertDialog.Builder(this)
        val layout = LayoutInflater.from(this).inflate(layoutId, null)
        val tvContent = layout.findViewById<TextView>(R.id.tvContent)
        if (messageId != null) {
            tvContent?.text = getString(messageId)
        } else {
            tvContent?.visibility = View.GONE
        }
        builder.setView(layout)
        val adView: UnifiedNativeAdView? = layout.findViewById(R.id.ad_view)
        if (showAds) {
            //Native Ads
            if (listNativeAds.isNotEmpty() && this is MainActivity) {
                adView?.visibility = View.VISIBLE
                // Random index from 0 to size minus 1; with 2 cached ads, either one may be shown.
                val ad = listNativeAds[Random().nextInt(listNativeAds.size)]
                // When an ad is shown, the layout must contain ad_view, otherwise the !! throws.
                populateUnifiedNativeAdView(ad, adView!!)
            } else {
                adView?.visibility = View.GONE
            }
        } else {
            adView?.visibility = View.GONE
        }
        builder.setTitle(titleId)
        builder.setCancelable(false)
        return builder
    }

    protected fun ipInfoResult() {

    }

    /**
     * Listens only for CONNECTED_BROADCAST; must be paired with exactly one unregister, or
     * unregisterReceiver throws.
     */
    fun registerConnectedBroadcast() {
        val intentFilterData = IntentFilter()
        intentFilterData.addAction(CONNECTED_BROADCAST)
        registerReceiver(brConnected, intentFilterData)
    }

    fun unregisterConnectedBroadcast() {
        unregisterReceiver(brConnected)
    }

    /**
     * Pairs with the registration in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterConnectedBroadcast()
    }


    /**
     * Returns without showing anything and without invoking completion when the screen is in the
     * background, ads are removed, or no native ad is cached. Otherwise it builds the ad dialog
     * once and later only re-shows it, and OK runs the completion captured at first build.
     */
    fun showConnectedDialog(completion: () -> Unit) {
        if (inBackground || PreferenceUtils.isPurchasedRemoveAds(this) || listNativeAds.isEmpty()) return
        if (alertDialogConnected == null) {
            alertDialogConnected = getDialogWithId(R.layout.dialog_base, true, R.string.connected)
                .setPositiveButton(R.string.ok) { p0, p1 ->
                    completion.invoke()
                }
                .show()
        } else {
            if (!alertDialogConnected!!.isShowing)
                alertDialogConnected?.show()
        }
    }

    /**
     * Increments the connected count on every call, even when nothing is shown. From the third
     * call on, while the rate flag is still enabled, it shows the rate prompt; otherwise it falls
     * back to showConnectedDialog. For example, counts 1 and 2 give the connected dialog and count
     * 3 gives the rate dialog.
     */
    fun showRateDialog(completion: () -> Unit) {
        PreferenceUtils.saveConnectedCount(this)
        if (PreferenceUtils.getConnectedCount(this) >= 3 && PreferenceUtils.isShowRateDialog(this)) {
            // In the background this returns without falling back to the connected dialog and
            // without invoking completion.
            if (inBackground) return
            if (alertDialogRate == null) {
                if (listNativeAds.isNotEmpty()) {
                    // Yes disables the prompt and opens the store without invoking completion;
                    // Later only continues; Never disables the prompt and continues.
                    alertDialogRate =
                        getDialogWithId(R.layout.dialog_base, true, R.string.connected, R.string.connected_description)
                            .setPositiveButton(R.string.yes) { p0, p1 ->
                                PreferenceUtils.disableShowRateDialog(this)
                                DeviceUtils.openAppInStore(this)
                            }
                            .setNegativeButton(R.string.later) { p0, p1 ->
                                completion.invoke()
                            }
                            .setNeutralButton(R.string.never) { p0, p1 ->
                                PreferenceUtils.disableShowRateDialog(this)
                                completion.invoke()
                            }
                            .show()

                } else {

                    // Plain dialog used when no native ad is cached, with the same buttons and
                    // callbacks as the ad version.
                    alertDialogRate = AlertDialog.Builder(this)
                        .setTitle(R.string.connected)
                        .setMessage(R.string.connected_description)
                        .setPositiveButton(R.string.yes) { p0, p1 ->
                            PreferenceUtils.disableShowRateDialog(this)
                            DeviceUtils.openAppInStore(this)
                        }
                        .setNegativeButton(R.string.later) { p0, p1 ->
                            completion.invoke()
                        }
                        .setNeutralButton(R.string.never) { p0, p1 ->
                            PreferenceUtils.disableShowRateDialog(this)
                            completion.invoke()
                        }
                        .setCancelable(false)
                        .show()
                }
            } else {
                if (!alertDialogRate!!.isShowing)
                    alertDialogRate?.show()
            }
        } else {
            showConnectedDialog(completion)
        }
    }

    /**
     * Requests the full server data only when the device reports a connection, passing the current
     * failure count along. Success hands the JSON to parseListVPNData2; each of the three failure
     * overloads, covering text, array and object error bodies, logs the reason and retries while
     * dataAllFailCount is below 4.
     */
    fun getDataAll2() {
        startTimeGetDataAll = System.currentTimeMillis()
        if (ConnectionUtils.isConnected(this)) {
            ConnectionUtils.getListAllData(object : JsonHttpResponseHandler() {
                override fun onSuccess(
                    statusCode: Int,
                    headers: Array<out Header>?,
                    response: JSONObject?
                ) {
                    super.onSuccess(statusCode, headers, response)
                    LogUtils.d("getDataAll2 onSuccess:${response?.toString()}")
                    logEvent("Load_API_Success")
                    // A success with a null JSON body throws here.
                    parseListVPNData2(response!!)
                }

                override fun onFailure(
                    statusCode: Int,
                    headers: Array<out Header>?,
                    responseString: String?,
                    throwable: Throwable?
                ) {
                    super.onFailure(statusCode, headers, responseString, throwable)
                    val bundle = Bundle()
                    // The reason is the throwable's string form, "null" when no throwable was
                    // given.
                    bundle.putString("reason", throwable.toString())
                    logEvent("Load_API_Failed", bundle)
                    LogUtils.d("getDataAll2 onFailure:${throwable?.toString()}")
                    dataAllFailCount += 1
                    if (dataAllFailCount < 4) {
                        getDataAll2()
                    }
                }

                override fun onFailure(
                    statusCode: Int,
                    headers: Array<out Header>?,
                    throwable: Throwable?,
                    errorResponse: JSONArray?
                ) {
                    super.onFailure(statusCode, headers, throwable, errorResponse)
                    val bundle = Bundle()
                    bundle.putString("reason", throwable.toString())
                    logEvent("Load_API_Failed", bundle)
                    LogUtils.d("getDataAll2 onFailure:${throwable?.toString()}")
                    dataAllFailCount += 1
                    if (dataAllFailCount < 4) {
                        getDataAll2()
                    }
                }

                override fun onFailure(
                    statusCode: Int,
                    headers: Array<out Header>?,
                    throwable: Throwable?,
                    errorResponse: JSONObject?
                ) {
                    super.onFailure(statusCode, headers, throwable, errorResponse)
                    val bundle = Bundle()
                    bundle.putString("reason", throwable.toString())
                    logEvent("Load_API_Failed", bundle)
                    LogUtils.d("getDataAll2 onFailure:${throwable?.toString()}")
                    dataAllFailCount += 1
                    if (dataAllFailCount < 4) {
                        getDataAll2()
                    }
                }
            }, dataAllFailCount)
        }
    }

    /**
     * On a worker thread, logs the API time, clears both tables, stores lastUpdate, then walks
     * backupVpn, vipVPN, superVipVpn and vpn in that order. Each group maps arbitrary keys to
     * arrays of server objects, and only the arrays are used; for example {"vpn":{"JP":[a,b]}}
     * saves a and b with saveServer. The country array is saved last.
     */
    private fun parseListVPNData2(data: JSONObject) {
        Thread(Runnable {
            val endTime = System.currentTimeMillis()
            val timeToGetAPIData = endTime - startTimeGetDataAll
            LogUtils.d("getAPITime: " + (timeToGetAPIData))
            logEvent("TIME_GET_API", Bundle().also {
                it.putLong("time", timeToGetAPIData)
            })
            dbHelper?.clearListCountry()
            dbHelper?.clearListServer()
            //Save LastUpdate
            val lastUpdate = data.optString("lastUpdate")
            PreferenceUtils.saveLastUpdate(this@BaseActivity, lastUpdate)
            //SaveData
            var temp: JSONObject?
            var listData: JSONArray?
            var dataKey: Iterator<String>
            for (vpnType in listOf("backupVpn", "vipVPN", "superVipVpn", "vpn")) {
                if (data.has(vpnType)) {
                    LogUtils.d("data has $vpnType")
                    temp = data.optJSONObject(vpnType)
                    if (temp != null) {
                        dataKey = temp.keys()
                        while (dataKey.hasNext()) {
                            listData = temp.optJSONArray(dataKey.next())
                            for (index in 0 until listData.length()) {
                                // Group names are compared ignoring case; backupVpn and vpn both
                                // fall through to plain saveServer.
                                if (vpnType.equals("vipVPN", true)) {
                                    val obj = listData.getJSONObject(index)
                                    dbHelper?.saveServerVip(obj)
                                } else if (vpnType.equals("superVipVpn", true)) {
                                    val obj = listData.getJSONObject(index)
                                    dbHelper?.saveServerSuperVip(obj)
                                    LogUtils.d(
                                        "Save CountrySuperVip " +
                                                obj.optString("CountryLong")
                                                + " - " +
                                                obj.optString("CountryShort")
                                    )
                                    // Super-VIP servers also register their country separately
                                    // from the general country list saved after the loop.
                                    dbHelper?.saveCountrySuperVip(
                                        obj.optString("CountryLong"),
                                        obj.optString("CountryShort")
                                    )
                                } else {
                                    val obj = listData.getJSONObject(index)
                                    dbHelper?.saveServer(obj)
                                }
                            }
                        }
                    }
                } else {
                    LogUtils.d("data not has $vpnType")
                }
            }
            // Saved once after all server groups; a missing "country" key passes null to the
            // helper.
            dbHelper?.saveListCountry(data.optJSONArray("country"))
        }).start()
    }

    /**
     * The response text is written to a time-stamped file in cacheDir and then read back line by
     * line, and the file is deleted. Each non-empty line goes to putLine, and a null or empty
     * response is ignored.
     */
    fun getDataFromVPNGate() {
        // Unlike getDataAll2, this runs without a connectivity check, sends no failure count, and
        // clears no tables before lines are added.
        ConnectionUtils.getListAllData(object : TextHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<out Header>?, responseString: String?) {
                Thread(Runnable {
                    if (!responseString.isNullOrEmpty()) {
                        // The millisecond timestamp gives each response its own temporary file in
                        // cacheDir.
                        val file = File(cacheDir, "tmp" + System.currentTimeMillis() + ".csv")
                        val fos = FileOutputStream(file)
                        fos.write(responseString!!.toByteArray())
                        fos.close()
                        LogUtils.d("FilePath = ${file.absolutePath} ; FileSize = ${file.length()}")

                        val br = BufferedReader(
                            FileReader(file)
                        )
                        var line: String?
                        var numberOfCountry = 0
                        do {
                            line = br.readLine()
                            line?.also {
                                if (it.isNotEmpty()) {
                                    dbHelper?.putLine(it)
                                    // Counts non-empty lines handed to putLine, not distinct
                                    // countries.
                                    numberOfCountry++
                                }
                            }
                        } while (line != null)
                        br.close()
                        file.delete()
                        LogUtils.d("NumberOfCountry: $numberOfCountry")
                    }
                }).start()
            }

            override fun onFailure(statusCode: Int, headers: Array<out Header>?, responseString: String?, throwable: Throwable?) {
                LogUtils.d("getDataFromVPNGate: ${throwable}")
                val bundle = Bundle()
                bundle.putString("reason", throwable.toString())
                logEvent("Load_API_Failed", bundle)
                LogUtils.d("getDataAll2 onFailure:${throwable?.toString()}")
                // Increments the same counter as getDataAll2, so earlier failures there reduce the
                // retries left here.
                dataAllFailCount += 1
                if (dataAllFailCount < 4) {
                    getDataFromVPNGate()
                }
            }

            override fun onFailure(statusCode: Int, headers: Array<out Header>?, responseBytes: ByteArray?, throwable: Throwable?) {
                LogUtils.d("getDataFromVPNGate: ${throwable}")
                val bundle = Bundle()
                bundle.putString("reason", throwable.toString())
                logEvent("Load_API_Failed", bundle)
                LogUtils.d("getDataAll2 onFailure:${throwable?.toString()}")
                dataAllFailCount += 1
                if (dataAllFailCount < 4) {
                    getDataFromVPNGate()
                }
            }
        })
    }

    /**
     * Returns whatever interstitial the App singleton currently holds, which may be null.
     */
    fun getInterPopup(): InterstitialAd? {
        return App.getInstance().getPopup()
    }
}
