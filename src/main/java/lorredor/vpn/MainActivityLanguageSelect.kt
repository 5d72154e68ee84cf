/*
 * Applies the chosen language to both the application's resources and the activity's resources,
 * then recreates the activity so that its views load their strings again.
 */
package lorredor.vpn

import android.content.DialogInterface
import android.content.res.Configuration

import java.util.Locale

/**
 * Item of the language dialog. The index follows the order the adapter in MainActivity adds them:
 * 0 English, 1 Arabic, 2 Portuguese. The locale is set on the app's configuration and the activity
 * is recreated so that it shows in that language.
 */
class MainActivityLanguageSelect(private val activity: MainActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // An index past 2 returns before the dismiss, so the dialog stays open and nothing
        // changes.
        val locale = when (which) {
            0 -> Locale("en")
            1 -> Locale("ar")
            2 -> Locale("pt")
            else -> return
        }
        dialog?.dismiss()

        // Also changes the process-wide default, so Locale-dependent formatting follows the
        // choice.
        Locale.setDefault(locale)
        val appResources = activity.applicationContext.resources
        // A copy of the configuration is edited, and the live one is replaced only through
        // updateConfiguration.
        val appConfig = Configuration(appResources.configuration)
        appConfig.setLocale(locale)
        appResources.updateConfiguration(appConfig, appResources.displayMetrics)

        // The same locale goes on the activity's own resources too, so both contexts resolve
        // strings in it.
        val config = Configuration(activity.resources.configuration)
        config.setLocale(locale)
        activity.resources.updateConfiguration(config, activity.resources.displayMetrics)

        // Runs last, once both configurations hold the new locale.
        activity.recreate()
    }
}
