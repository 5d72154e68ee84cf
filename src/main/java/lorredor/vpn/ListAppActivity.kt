/*
 * Shows a searchable grid of the user-installed apps on the device and lets the user open one or
 * go to its store page. createView counts the opening, sizes the grid cells from the screen width,
 * wires the buttons and the search field, and starts the banner ad. It then builds the app list on
 * a worker thread and hands it to a ListAppAdapter on the UI thread. listApps, adapter and
 * canSearch are set only when that load ends, and the search field can be shown only after
 * canSearch is set. Ad load results switch the screen between the large banner and the house-ad
 * area.
 */
package lorredor.vpn

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import lorredor.vpn.utils.DeviceUtils
import lorredor.vpn.utils.LogUtils
import lorredor.vpn.utils.PreferenceUtils
import com.google.android.gms.ads.AdListener
import com.intuit.sdp.R
import kotlinx.android.synthetic.main.activity_list_app.*

class ListAppActivity : BaseActivity() {

    companion object {
        /**
         * Installed packages named here are moved to the front of the grid by getListInstalledApp.
         */
        val listHighPiorityApp = listOf("com.skype.raider", "com.facebook.katana", "com.google.android.youtube", "com.facebook.orca",
                "com.viber.voip", "com.google.android.gm", "com.whatsapp")
        /**
         * Column count, used both by the GridLayoutManager and in the itemSize formula, so the two
         * stay in step.
         */
        var ITEM_PER_ROW = 4
            private set
    }

    var itemSize: Int? = null
    // Assigned inside the loading thread, before canSearch becomes true.
    lateinit var listApps: MutableList<Any>
    var canSearch: Boolean = false

    override fun getLayoutId(): Int {
        return com.freevpnhotspot.maxvpn.R.layout.activity_list_app
    }

    var adapter: ListAppAdapter? = null
    override fun createView() {
        val openAppCount = PreferenceUtils.getOpenAppCount(this)
        PreferenceUtils.logOpenAppCount(this, openAppCount + 1)
        // Six _5sdp gaps are taken off the screen width before dividing by the column count. For
        // example, with a 1080px screen and 10px gaps: (1080 - 60) / 4 = 255px per cell.
        itemSize = (DeviceUtils.getScreenWidth(this) - resources.getDimensionPixelOffset(R.dimen._5sdp) * 6) / ITEM_PER_ROW

        findViewById<ImageView>(com.renveto.easyvpnfree.R.id.bt_back).setOnClickListener {
            // The keyboard is hidden only if the search field was opened.
            if(etSearch.visibility == View.VISIBLE){
                DeviceUtils.hideKeyboard(this, etSearch);
            }
            finish()
        }
        rlHouseAds.setOnClickListener {
            DeviceUtils.openAppInStore(this)
        }
        bt_setting?.setOnClickListener {
            // canSearch stays false until the list is loaded, so the search field cannot appear
            // before listApps is assigned.
            if(canSearch){
                etSearch?.visibility = View.VISIBLE
                etSearch?.requestFocus()
                DeviceUtils.showKeyboard(this)
            }
        }

        rv_list_app.layoutManager = GridLayoutManager(this, ITEM_PER_ROW)
        etSearch?.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                etSearch?.let {
                    val keyWord = it.text.toString()
                    // An empty keyword puts the full list back in the adapter.
                    if(keyWord.isEmpty()){
                        adapter?.listApplicationInfo = listApps
                    }else{
                        adapter?.let {
                            // PopularApp entries match on name and DeviceApp entries on appName,
                            // both ignoring case. Any other item is dropped. For example, "whats"
                            // keeps an app labelled "WhatsApp".
                            val listFilter = listApps.filter {
                                if(it is PopularApp){
                                    it.name.contains(keyWord, ignoreCase = true)
                                }else{
                                    it is DeviceApp && it.appName.toString().contains(keyWord, ignoreCase = true)
                                }
                            }.toMutableList()
                            it.listApplicationInfo = listFilter
                        }
                    }
                    // This is needed because the adapter's list was replaced rather than changed
                    // in place.
                    adapter?.notifyDataSetChanged()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
        initAds()
        // The package query runs off the UI thread. Views are touched only inside runOnUiThread.
        Thread {
            val listInstalledApp = getListInstalledApp()
            listApps = mutableListOf()
            // The Quoter entry goes first, and only when that package is not already installed.
            if(!checkPackageInstalled("com.freevpnhotspot.quoter")){
                listApps.add(PopularApp("com.freevpnhotspot.quoter", "Quoter (Ads)", "", com.freevpnhotspot.maxvpn.R.drawable.quote_app_icon, PopularApp.TYPE_OTHER))
            }

            listApps.addAll(listInstalledApp)
            runOnUiThread {
                pb_loading.visibility = View.GONE
                // itemSize was set earlier in createView, before this thread started.
                adapter = ListAppAdapter(listApps, itemSize!!, packageManager)
                adapter?.onAppSelect = object : ListAppAdapter.OnAppSelect{
                    override fun onAppSelect(appPackgeName: String) {
                        // Installed apps are launched, when they have a launcher entry. Otherwise the
                        // user is told to install the app and is sent to its store page.
                        if(checkPackageInstalled(appPackgeName)){
                            val intent = packageManager.getLaunchIntentForPackage(appPackgeName)
                            if (intent != null) startActivity(intent) else makeToast("Sorry, can't open this app *_*")
                        }else{
                            makeToast("You must install first")
                            DeviceUtils.openAppInStore(this@ListAppActivity, appPackgeName)
                        }
                    }

                }
                rv_list_app.adapter = adapter
                // This is set only after the adapter is attached, which is what unlocks the search
                // button.
                canSearch = true
            }
        }.start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        logEvent("Show_List_App")
    }

    fun getListInstalledApp() : List<DeviceApp>{
        val packages: MutableList<ApplicationInfo> = packageManager.getInstalledApplications(PackageManager.GET_META_DATA) as MutableList<ApplicationInfo>
        val iterator = packages.iterator()
        // Keep only user-installed apps other than this one
        while (iterator.hasNext()){
            val applicationInfo = iterator.next()
            // Removal goes through the iterator so the list can shrink while it is being walked.
            // System packages and this app's own package are dropped.
            if(isSystemPackage(applicationInfo) || applicationInfo.packageName == packageName){
                iterator.remove()
            }else{
                LogUtils.d("getListInstalledApp:${applicationInfo.packageName} - ${packageManager.getApplicationLabel(applicationInfo)}")
            }

        }
        var listDeviceApp = mutableListOf<DeviceApp>()
        for (appInfo in packages) {
            // High-priority apps are inserted at index 0, so they end up in reverse order of
            // discovery. For example, with A (high), B and C (high), the list goes [A], then [A,
            // B], then [C, A, B]. Both branches put the first high-priority app at the front.
            if(listHighPiorityApp.contains(appInfo.packageName)){
                if(listDeviceApp.isEmpty()){
                    listDeviceApp.add(DeviceApp(appInfo,packageManager))
                }else{
                    listDeviceApp.add(0, DeviceApp(appInfo,packageManager))
                }
            }else{
                listDeviceApp.add(DeviceApp(appInfo,packageManager))
            }
        }
        return listDeviceApp
    }

    fun isSystemPackage(applicationInfo: ApplicationInfo): Boolean {
        // Tests the FLAG_SYSTEM bit of the flags mask.
        return applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0
    }

    fun getDefaultBrowserPackage(): String {
        // Resolves which activity would handle a plain http VIEW intent, which means the default
        // browser.
        val browserIntent = Intent("android.intent.action.VIEW", Uri.parse("http://"))
        val resolveInfo = packageManager.resolveActivity(browserIntent, PackageManager.MATCH_DEFAULT_ONLY)
        return resolveInfo!!.activityInfo.packageName
    }

    // Builds a fixed list of two PopularApp entries, each with an empty third argument and a local
    // drawable.
    fun getListPopularApp() : List<PopularApp>{
        var listPopularApp = mutableListOf<PopularApp>()
        listPopularApp.add(PopularApp("com.freevpnhotspot.quoter", "Quoter (Ads)", "", com.freevpnhotspot.maxvpn.R.drawable.quote_app_icon, PopularApp.TYPE_OTHER))
        listPopularApp.add(PopularApp("com.news.wow", "WOW (Ads)", "", com.freevpnhotspot.maxvpn.R.drawable.wow_app_icon, PopularApp.TYPE_OTHER))
        return listPopularApp
    }

    // getPackageInfo throws NameNotFoundException for a package that is not installed. That
    // exception is turned into false here.
    fun checkPackageInstalled(packageName: String) : Boolean{
        return try {
            packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    fun initAds(){
        // Users who bought ad removal never have the banner requested.
        if (PreferenceUtils.isPurchasedRemoveAds(this)){
            bannerLarge?.visibility = View.GONE
            return
        }
        // A successful load shows the banner and hides the house ad. A failed load shows the house
        // ad in its place.
        bannerLarge?.adListener = object : AdListener(){
            override fun onAdLoaded() {
                super.onAdLoaded()
                bannerLarge?.visibility = View.VISIBLE
                rlHouseAds?.visibility = View.GONE
                logEvent("Ads_Large_Success")
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                super.onAdFailedToLoad(errorCode)
                LogUtils.d("Large Ads fail")
                logEvent("Ads_Large_Failed")
                rlHouseAds?.visibility = View.VISIBLE
            }
        }
        bannerLarge?.loadAd(getAdRequest())
    }

    override fun onPause() {
        super.onPause()
        // The keyboard is hidden when leaving the screen, but only if search was opened.
        if(etSearch.visibility == View.VISIBLE){
            DeviceUtils.hideKeyboard(this, etSearch);
        }
    }

}
