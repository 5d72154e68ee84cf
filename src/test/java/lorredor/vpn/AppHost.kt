package lorredor.vpn

import android.app.Activity
import android.content.ComponentName
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import de.blinkt.openvpn.core.OpenVPNService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.StandInWebServer
import java.io.File
import java.net.ServerSocket
import kotlin.concurrent.thread

/**
 * The host's part, as the device and the outside world would do it: the stand-in web services on this
 * machine (their host names point here through -Djdk.net.hosts.file=stubs/hosts), a VPN server port that
 * accepts the tunnel, and OpenVPNService bound the way Robolectric binds a service.
 */
object AppHost {
    private var web: StandInWebServer? = null

    fun startServices() {
        System.setProperty("standin.country", "Canada")
        System.setProperty("standin.countryCode", "CA")
        System.setProperty("standin.city", "Toronto")
        System.setProperty("standin.serversCsv", File("stubs/data/servers.csv").absolutePath)
        if (web != null) return
        web = StandInWebServer.start(80)
        val vpnPort = ServerSocket(1194)
        thread(isDaemon = true) { while (true) vpnPort.accept().close() }
    }

    fun bindVpnService() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, OpenVPNService::class.java), OpenVPNService().onBind(null))
    }

    /** Runs the main looper, with real time for the worker threads, until [done] or [millis] pass. */
    fun idleUntil(millis: Long = 5000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(50)
        }
        return done()
    }

    /** The launcher activity, then the screen it opens once the splash time has passed. */
    fun launch(): ActivityController<MainActivity> {
        startServices()
        bindVpnService()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        idleUntil(3000) { BaseActivity.dbHelper!!.serverCount() > 0 }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
        val next = shadowOf(splash.get()).nextStartedActivity
        return Robolectric.buildActivity(MainActivity::class.java, next).setup()
    }

    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
