/*
 * Keeps all app settings, counters and cached data in one private SharedPreferences file. Every
 * getter supplies its own default, so an unset key never reads as missing, and every setter writes
 * through apply, which returns before the write reaches disk. Remote settings come in through the
 * save methods from the Remote Config handler. Counters are read, raised and written back. The
 * user's own choices, such as turning off the rate dialog, live under separate keys so that remote
 * values can't undo them. Hydra locations are stored as one Gson JSON array.
 */
package lorredor.vpn.utils

import android.content.Context
import android.content.SharedPreferences
import com.anchorfree.hydrasdk.api.data.Country
import com.google.gson.Gson

object PreferenceUtils {
    /**
     * One file holds every key, so renaming it leaves every stored value behind.
     */
    private const val PREFS_NAME = "vpn_preferences"

    /**
     * These strings are the stored names; changing one loses whatever was saved under the old
     * name.
     */
    private const val KEY_ADS_INTERVAL = "ads_interval"
    private const val KEY_ADS_INTERVAL_START_APP = "ads_interval_start_app"
    private const val KEY_SPLASH_TIME = "splash_time"
    private const val KEY_VIP_PERMISSION = "vip_permission"
    private const val KEY_PERCENT_EXCEPT = "percent_except"
    private const val KEY_PROMOTION_DATA = "promotion_data"
    private const val KEY_WEB_CHECK_IP = "web_check_ip"
    private const val KEY_ENABLE_CHANGE_LANGUAGE = "enable_change_language"
    private const val KEY_ENABLE_SWITCH_TO_HYDRA = "enable_switch_to_hydra"
    private const val KEY_USE_TIME_CDN = "use_time_cdn"
    private const val KEY_USE_CHART_BOOST = "use_chart_boost"
    private const val KEY_SHOW_RATE_DIALOG = "show_rate_dialog"
    /**
     * Kept apart from KEY_SHOW_RATE_DIALOG, so a remote save can't overwrite the user's choice.
     */
    private const val KEY_RATE_DIALOG_DISABLED = "rate_dialog_disabled"
    private const val KEY_CONNECTED_COUNT = "connected_count"
    private const val KEY_LAUNCH_APP_COUNT = "launch_app_count"
    private const val KEY_OPEN_APP_COUNT = "open_app_count"
    private const val KEY_LAST_TIME_SHOW_ADS = "last_time_show_ads"
    private const val KEY_VIP_CONNECTION_COUNT = "vip_connection_count"
    private const val KEY_PURCHASED_REMOVE_ADS = "purchased_remove_ads"
    private const val KEY_SHOW_DESCRIPTION_PREMIUM_SERVERS = "show_description_premium_servers"
    private const val KEY_SHOW_DESCRIPTION_PRO_VERSION = "show_description_pro_version"
    private const val KEY_CURRENT_IP = "current_ip"
    private const val KEY_CURRENT_COUNTRY = "current_country"
    private const val KEY_CURRENT_COUNTRY_CODE = "current_country_code"
    private const val KEY_CURRENT_CITY = "current_city"
    private const val KEY_LAST_CONNECTED_INFO = "last_connected_info"
    private const val KEY_LAST_UPDATE = "last_update"
    private const val KEY_LIST_VIP_COUNTRY_DATA = "list_vip_country_data"

    /**
     * Returned by getWebCheckIp until a remote value is saved.
     */
    private const val DEFAULT_WEB_CHECK_IP = "https://www.whatismyip.com/"

    /**
     * Fetched on each call; the platform returns the same instance for the same name.
     */
    private fun prefs(context: Context): SharedPreferences =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // Remote settings

    fun getAdsInterval(context: Context): Long = prefs(context).getLong(KEY_ADS_INTERVAL, 60000L)

    fun saveAdsInterval(context: Context, value: Long) {
        // apply updates the in-memory copy at once, so a get right after sees the value even
        // before the disk write ends.
        prefs(context).edit().putLong(KEY_ADS_INTERVAL, value).apply()
    }

    fun getAdsIntervalStartApp(context: Context): Long = prefs(context).getLong(KEY_ADS_INTERVAL_START_APP, 10000L)

    fun saveAdsIntervalStartApp(context: Context, value: Long) {
        prefs(context).edit().putLong(KEY_ADS_INTERVAL_START_APP, value).apply()
    }

    fun getSplashTime(context: Context): Long = prefs(context).getLong(KEY_SPLASH_TIME, 2500L)

    fun saveSplashTime(context: Context, value: Long) {
        prefs(context).edit().putLong(KEY_SPLASH_TIME, value).apply()
    }

    /**
     * "undefined" until the country check or the remote settings store "no", "yes" or "vip".
     */
    fun getVipPermission(context: Context): String = prefs(context).getString(KEY_VIP_PERMISSION, "undefined")!!

    /**
     * Any string is stored as given; nothing here checks it against the three values named above.
     */
    fun saveVipPermission(context: Context, value: String) {
        prefs(context).edit().putString(KEY_VIP_PERMISSION, value).apply()
    }

    /**
     * Zero until the remote setting supplies a number.
     */
    fun getPercentExcept(context: Context): Long = prefs(context).getLong(KEY_PERCENT_EXCEPT, 0L)

    fun savePercentExcept(context: Context, value: Long) {
        prefs(context).edit().putLong(KEY_PERCENT_EXCEPT, value).apply()
    }

    /**
     * Returns "[]" until a remote value is saved.
     */
    fun getPromotionData(context: Context): String = prefs(context).getString(KEY_PROMOTION_DATA, "[]")!!

    fun savePromotionData(context: Context, value: String) {
        prefs(context).edit().putString(KEY_PROMOTION_DATA, value).apply()
    }

    fun getWebCheckIp(context: Context): String = prefs(context).getString(KEY_WEB_CHECK_IP, DEFAULT_WEB_CHECK_IP)!!

    fun saveWebCheckIp(context: Context, value: String) {
        prefs(context).edit().putString(KEY_WEB_CHECK_IP, value).apply()
    }

    /**
     * Remote flags default to true, so each feature stays on until the remote setting stores
     * false; the same holds for the three flags below.
     */
    fun isEnableChangeLanguage(context: Context): Boolean = prefs(context).getBoolean(KEY_ENABLE_CHANGE_LANGUAGE, true)

    fun saveEnableChangeLanguage(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_ENABLE_CHANGE_LANGUAGE, value).apply()
    }

    fun isEnableSwitchToHydra(context: Context): Boolean = prefs(context).getBoolean(KEY_ENABLE_SWITCH_TO_HYDRA, true)

    fun saveEnableSwitchToHydra(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_ENABLE_SWITCH_TO_HYDRA, value).apply()
    }

    fun isUseTimeCDN(context: Context): Boolean = prefs(context).getBoolean(KEY_USE_TIME_CDN, true)

    fun saveUseTimeCDN(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_USE_TIME_CDN, value).apply()
    }

    fun isUseChartBoost(context: Context): Boolean = prefs(context).getBoolean(KEY_USE_CHART_BOOST, true)

    fun saveUseChartBoost(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_USE_CHART_BOOST, value).apply()
    }

    /**
     * The remote setting decides, unless the user has turned the dialog off: the remote setting
     * can't turn it on again.
     */
    fun isShowRateDialog(context: Context): Boolean =
            prefs(context).getBoolean(KEY_SHOW_RATE_DIALOG, true) && !prefs(context).getBoolean(KEY_RATE_DIALOG_DISABLED, false)

    /**
     * The remote half of isShowRateDialog, e.g. saving true after disableShowRateDialog still
     * reads false.
     */
    fun saveShowRateDialog(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_SHOW_RATE_DIALOG, value).apply()
    }

    /**
     * One-way: nothing in this object sets the flag back to false.
     */
    fun disableShowRateDialog(context: Context) {
        prefs(context).edit().putBoolean(KEY_RATE_DIALOG_DISABLED, true).apply()
    }

    // Counters

    fun getConnectedCount(context: Context): Int = prefs(context).getInt(KEY_CONNECTED_COUNT, 0)

    /**
     * Adds one connection.
     */
    fun saveConnectedCount(context: Context) {
        // Reads, adds one and writes back, e.g. a stored 4 becomes 5, and a key never set becomes
        // 1.
        prefs(context).edit().putInt(KEY_CONNECTED_COUNT, getConnectedCount(context) + 1).apply()
    }

    fun getLaunchAppCount(context: Context): Int = prefs(context).getInt(KEY_LAUNCH_APP_COUNT, 0)

    /**
     * Adds one launch.
     */
    fun logLaunchAppCount(context: Context) {
        // Same read, add and write as saveConnectedCount, on its own key.
        prefs(context).edit().putInt(KEY_LAUNCH_APP_COUNT, getLaunchAppCount(context) + 1).apply()
    }

    fun getOpenAppCount(context: Context): Int = prefs(context).getInt(KEY_OPEN_APP_COUNT, 0)

    fun logOpenAppCount(context: Context, count: Int) {
        // Unlike logLaunchAppCount, the caller supplies the new total, which is stored as given.
        prefs(context).edit().putInt(KEY_OPEN_APP_COUNT, count).apply()
    }

    /**
     * Zero until saveLastTimeShowAds runs, meaning no show has been recorded.
     */
    fun getLastTimeShowAds(context: Context): Long = prefs(context).getLong(KEY_LAST_TIME_SHOW_ADS, 0L)

    /**
     * Stores now, in ms.
     */
    fun saveLastTimeShowAds(context: Context) {
        // Wall-clock time, so a change of the device clock also shifts any later comparison with
        // it.
        prefs(context).edit().putLong(KEY_LAST_TIME_SHOW_ADS, System.currentTimeMillis()).apply()
    }

    fun getVipConnectionCount(context: Context): Int = prefs(context).getInt(KEY_VIP_CONNECTION_COUNT, 0)

    fun setVipConnectionCount(context: Context, count: Int) {
        // Stored as given; any counting is up to the caller.
        prefs(context).edit().putInt(KEY_VIP_CONNECTION_COUNT, count).apply()
    }

    // Purchase and notices shown once

    fun isPurchasedRemoveAds(context: Context): Boolean = prefs(context).getBoolean(KEY_PURCHASED_REMOVE_ADS, false)

    fun savePurchasedRemoveAds(context: Context) {
        // Only ever sets true; nothing here clears the purchase flag.
        prefs(context).edit().putBoolean(KEY_PURCHASED_REMOVE_ADS, true).apply()
    }

    /**
     * True once the premium servers notice has been shown.
     */
    fun isShowDescriptionPremiumServers(context: Context): Boolean =
            prefs(context).getBoolean(KEY_SHOW_DESCRIPTION_PREMIUM_SERVERS, false)

    fun setShowDescriptionPremiumServers(context: Context) {
        // Write-once true; no method of this object writes false back.
        prefs(context).edit().putBoolean(KEY_SHOW_DESCRIPTION_PREMIUM_SERVERS, true).apply()
    }

    /**
     * True once the pro version notice has been shown.
     */
    fun isShowDescriptionProVersion(context: Context): Boolean =
            prefs(context).getBoolean(KEY_SHOW_DESCRIPTION_PRO_VERSION, false)

    fun setShowDescriptionProVersion(context: Context) {
        // Write-once like setShowDescriptionPremiumServers, on its own key.
        prefs(context).edit().putBoolean(KEY_SHOW_DESCRIPTION_PRO_VERSION, true).apply()
    }

    // Where the user is without a VPN, and the last connection

    /**
     * Empty while no country code is stored.
     */
    fun isCurrentDataEmpty(context: Context): Boolean = getCurrentCountryCode(context).isEmpty()

    /**
     * The empty default is what isCurrentDataEmpty tests for.
     */
    fun getCurrentCountryCode(context: Context): String = prefs(context).getString(KEY_CURRENT_COUNTRY_CODE, "")!!

    fun saveCurrentData(context: Context, ip: String, country: String, countryCode: String, city: String?) {
        // All four values go in one edit and apply together. A null city is stored as a removal of
        // that key.
        prefs(context).edit()
                .putString(KEY_CURRENT_IP, ip)
                .putString(KEY_CURRENT_COUNTRY, country)
                .putString(KEY_CURRENT_COUNTRY_CODE, countryCode)
                .putString(KEY_CURRENT_CITY, city)
                .apply()
    }

    fun clearCurrentData(context: Context) {
        // Removes the four keys in one edit, which makes isCurrentDataEmpty true again.
        prefs(context).edit()
                .remove(KEY_CURRENT_IP)
                .remove(KEY_CURRENT_COUNTRY)
                .remove(KEY_CURRENT_COUNTRY_CODE)
                .remove(KEY_CURRENT_CITY)
                .apply()
    }

    fun saveLastConnectedInfo(context: Context, info: String) {
        prefs(context).edit().putString(KEY_LAST_CONNECTED_INFO, info).apply()
    }

    fun saveLastUpdate(context: Context, lastUpdate: String) {
        prefs(context).edit().putString(KEY_LAST_UPDATE, lastUpdate).apply()
    }

    // Hydra locations, kept as Gson JSON

    fun getListVipCountryData(context: Context): List<Country> {
        // Defaults to "[]", which parses to an empty list.
        val json = prefs(context).getString(KEY_LIST_VIP_COUNTRY_DATA, "[]")
        // Parsing into an array type gives Gson the element class, and the result is then copied
        // to a List. Text that is not such JSON makes fromJson throw.
        return Gson().fromJson(json, Array<Country>::class.java).toList()
    }

    fun setListVipCountryData(context: Context, listCountry: List<Country>) {
        // Written as a JSON array, the form getListVipCountryData parses back; each call replaces
        // the whole stored list.
        prefs(context).edit().putString(KEY_LIST_VIP_COUNTRY_DATA, Gson().toJson(listCountry)).apply()
    }
}
