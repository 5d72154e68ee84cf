/*
 * Wraps an installed app's ApplicationInfo, loading its icon and label from the PackageManager
 * once, when the object is built.
 */
package lorredor.vpn

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable

class DeviceApp(val applicationInfo: ApplicationInfo, val packageManager: PackageManager) {

    val appIcon: Drawable? = packageManager.getApplicationIcon(applicationInfo)
    val appName: CharSequence = packageManager.getApplicationLabel(applicationInfo)

}
