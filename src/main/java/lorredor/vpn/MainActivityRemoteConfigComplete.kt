/*
 * Bridges a Firebase Remote Config fetch to PreferenceUtils and to the update prompt. Nothing is
 * stored when the fetch fails. After activation, numbers go through toLongOrNull, flags through
 * toBoolean, and strings must be non-empty, so a value that does not parse leaves the stored one.
 * The version check runs last and stops early when app_version_code is absent or not a number.
 */
package lorredor.vpn

import androidx.core.content.pm.PackageInfoCompat

import lorredor.vpn.utils.LogUtils
import lorredor.vpn.utils.PreferenceUtils

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/**
 * Completion of MainActivity.getRemoteConfig. On success the fetched values are activated and each
 * non-empty one is stored through PreferenceUtils; an empty (or unreadable) value leaves the stored
 * one. When app_version_code is greater than the installed versionCode the update dialog is shown.
 */
class MainActivityRemoteConfigComplete(private val activity: MainActivity) : OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {
        // A failed fetch is only logged; the stores and the version check are both skipped.
        if (!task.isSuccessful) {
            LogUtils.d("RemoteConfig fetch failed: ${task.exception}")
            return
        }
        // Uses the activity's instance when it is set, else the default singleton.
        val remoteConfig = activity.firebaseRemoteConfig ?: FirebaseRemoteConfig.getInstance()
        // Activation has to come before the reads, since getString returns the active values, not
        // the just-fetched ones.
        remoteConfig.activateFetched()

        // Trimmed so padded values still parse, e.g. " 30000 " gives 30000. A null becomes empty,
        // which every caller below treats as no value.
        fun value(key: String): String = remoteConfig.getString(key)?.trim() ?: ""

        // Numbers are kept as they parse: "60000" stores 60000, while "60s" gives null and is not
        // saved. Zero or a negative number is stored as is.
        value("ads_interval").toLongOrNull()?.let { PreferenceUtils.saveAdsInterval(activity, it) }
        value("ads_interval_start_app").toLongOrNull()?.let { PreferenceUtils.saveAdsIntervalStartApp(activity, it) }
        value("splash_time").toLongOrNull()?.let { PreferenceUtils.saveSplashTime(activity, it) }
        // Strings only need to be non-empty; their content is not checked here.
        value("vip_permission").takeIf { it.isNotEmpty() }?.let { PreferenceUtils.saveVipPermission(activity, it) }
        value("percent_except").toLongOrNull()?.let { PreferenceUtils.savePercentExcept(activity, it) }
        value("promotion_data").takeIf { it.isNotEmpty() }?.let { PreferenceUtils.savePromotionData(activity, it) }
        value("web_check_ip").takeIf { it.isNotEmpty() }?.let { PreferenceUtils.saveWebCheckIp(activity, it) }
        // Flags accept only true or false in any case, so "1" or "yes" leaves the stored flag.
        toBoolean(value("enable_change_language"))?.let { PreferenceUtils.saveEnableChangeLanguage(activity, it) }
        toBoolean(value("enable_switch_to_hydra"))?.let { PreferenceUtils.saveEnableSwitchToHydra(activity, it) }
        toBoolean(value("use_time_cdn"))?.let { PreferenceUtils.saveUseTimeCDN(activity, it) }
        toBoolean(value("use_chart_boost"))?.let { PreferenceUtils.saveUseChartBoost(activity, it) }
        toBoolean(value("show_rate_dialog"))?.let { PreferenceUtils.saveShowRateDialog(activity, it) }

        // app_version_code is compared with the installed versionCode, e.g. 5 > 1 shows the dialog.
        val appVersionCode = value("app_version_code").toLongOrNull() ?: return
        val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
        // PackageInfoCompat gives the long version code on every platform level, so the comparison
        // is Long against Long.
        val installedVersionCode = PackageInfoCompat.getLongVersionCode(packageInfo)
        LogUtils.d("RemoteConfig app_version_code = $appVersionCode, installed = $installedVersionCode")
        if (appVersionCode > installedVersionCode) {
            activity.showUpdate = true
            activity.showDialogUpdate()
        }
    }

    /**
     * "true" or "false" in any case; anything else gives null, which keeps the stored value.
     */
    private fun toBoolean(value: String): Boolean? {
        // Case is ignored, so "TRUE" and "False" both parse.
        return when {
            value.equals("true", true) -> true
            value.equals("false", true) -> false
            else -> null
        }
    }
}
