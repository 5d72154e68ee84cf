/*
 * Shared test harness. launch resets process-wide state, starts the services once per JVM, applies
 * the caller's settings, binds the VPN service, and then runs SplashActivity until it hands over
 * to MainActivity. Settings must come after reset, because reset clears hydra.countries and
 * remoteconfig.file. idleUntil is the common wait used by every test, and texts collects the
 * visible strings of a view tree for assertions. reset uses reflection on private static fields of
 * the libraries to return them to their first-start values.
 */
package lorredor.vpn

import android.app.Activity
import android.content.ComponentName
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.android.billingclient.api.BillingClient
import com.anchorfree.hydrasdk.HydraSdk
import com.anchorfree.hydrasdk.vpnservice.VPNState
import com.google.android.gms.ads.MobileAds
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VpnStatus
import org.greenrobot.eventbus.EventBus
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
    /**
     * These values are set on every call, so each launch answers with Canada, CA and Toronto even
     * after an earlier test changed them.
     */
    fun startServices() {
        System.setProperty("standin.country", "Canada")
        System.setProperty("standin.countryCode", "CA")
        System.setProperty("standin.city", "Toronto")
        System.setProperty("standin.serversCsv", File("stubs/data/servers.csv").absolutePath)
        // Once a JVM: each Robolectric sandbox loads this object anew, the servers stay up for all
        if (System.getProperty("standin.up") != null) return
        System.setProperty("standin.up", "yes")
        StandInWebServer.start(80)
        StandInWebServer.startTls(443)
        // Port 1194 only has to accept connections: the thread closes each one at once, and as a
        // daemon it does not keep the JVM alive.
        val vpnPort = ServerSocket(1194)
        thread(isDaemon = true) { while (true) vpnPort.accept().close() }
    }

    fun bindVpnService() {
        val app = RuntimeEnvironment.getApplication()
        // Robolectric returns this binder for any bindService call to OpenVPNService, so the app
        // gets the onBind result of a new service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, OpenVPNService::class.java), OpenVPNService().onBind(null))
    }

    /** Runs the main looper, with real time for the worker threads, until [done] or [millis] pass. */
    fun idleUntil(millis: Long = 5000, done: () -> Boolean): Boolean {
        // Each round idles the main looper, checks the condition, and then sleeps 50 ms so worker
        // threads can progress; the default 5000 ms allows about a hundred rounds. The final check
        // after the deadline still counts a condition that became true during the last sleep.
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(50)
        }
        return done()
    }

    /** A new install: the process-wide state of the app and of the stand-ins as at the first start. */
    fun reset() {
        System.clearProperty("hydra.countries")
        System.clearProperty("remoteconfig.file")
        // Marks any connected profile as disconnected and the VPN level as not connected, so no
        // launch starts out connected.
        ProfileManager.setConntectedVpnProfileDisconnected(RuntimeEnvironment.getApplication())
        VpnStatus.mLastLevel = VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED
        // A test may launch more than once, so static caches on BaseActivity and MainActivity are
        // emptied here each time.
        BaseActivity.dbHelper = null
        BaseActivity.connectedServer = null
        BaseActivity.dataAllFailCount = 0
        BaseActivity.listCountryExist.clear()
        BaseActivity.listNativeAds.clear()
        MainActivity.mVPNService = null
        // No ad fills until a test asks for it.
        MobileAds.fillAds(0)
        // Sets Hydra logged out and idle, clears any pending purchase flow and empties the
        // purchase history.
        setStatic(HydraSdk::class.java, "loggedIn", false)
        setStatic(HydraSdk::class.java, "state", VPNState.IDLE)
        setStatic(BillingClient::class.java, "nextFlowPurchase", null)
        (getStatic(BillingClient::class.java, "history") as MutableList<*>).clear()
        setStatic(FirebaseRemoteConfig::class.java, "instance", null)
        // EventBus.getDefault builds a new default bus when defaultInstance is null, so
        // subscribers from an earlier launch are dropped.
        setStatic(EventBus::class.java, "defaultInstance", null)
    }

    /**
     * get and set pass null as the receiver, which works only for static fields.
     */
    private fun field(cls: Class<*>, name: String) = cls.getDeclaredField(name).apply { isAccessible = true }
    private fun getStatic(cls: Class<*>, name: String) = field(cls, name).get(null)
    private fun setStatic(cls: Class<*>, name: String, value: Any?) = field(cls, name).set(null, value)

    /**
     * The launcher activity, then the screen it opens once the splash time has passed; [settings] runs
     * before the app starts, [onSplash] once the splash shows.
     */
    fun launch(settings: () -> Unit = {}, onSplash: (Activity) -> Unit = {}): ActivityController<MainActivity> {
        reset()
        startServices()
        settings()
        bindVpnService()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        onSplash(splash.get())
        // Waits up to 3 s for the splash to fill the server table; dbHelper must be set by then,
        // or the !! throws. It then advances the looper clock 3 s so the splash's delayed
        // hand-over fires.
        idleUntil(3000) { BaseActivity.dbHelper!!.serverCount() > 0 }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
        // The intent the splash started becomes MainActivity's, so its extras reach the main
        // screen.
        val next = shadowOf(splash.get()).nextStartedActivity
        return Robolectric.buildActivity(MainActivity::class.java, next).setup()
    }

    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    /**
     * Walks the tree depth first in child order. A view that is not VISIBLE is skipped with its
     * whole subtree, even children that are VISIBLE. Blank texts are dropped.
     */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
