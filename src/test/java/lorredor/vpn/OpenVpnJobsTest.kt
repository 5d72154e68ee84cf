/*
 * Robolectric tests of the app's VPN flows: launch, location, server download, connect, stop,
 * country choice, connect timeouts, a country without servers and country search. start waits
 * until the server list and the location have arrived. started takes the next activity that
 * MainActivity opened for a result, and disconnect runs that DisconnectActivity by hand and hands
 * its result back, pausing and resuming MainActivity in the platform's order. Tests share static
 * state through BaseActivity.dbHelper, BaseActivity.dataAllFailCount and VpnStatus, and timeout
 * moves the looper clock ahead so connect timers fire at once.
 */
package lorredor.vpn

import android.app.Activity
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.freevpnhotspot.maxvpn.R
import com.renveto.easyvpnfree.App
import com.renveto.easyvpnfree.database.DBHelper
import com.renveto.easyvpnfree.model.Country
import de.blinkt.openvpn.core.VpnStatus
import kotlinx.android.synthetic.main.activity_list_country.etSearch
import kotlinx.android.synthetic.main.activity_list_country.rv_list_country
import kotlinx.android.synthetic.main.activity_main.*
import lorredor.vpn.utils.PreferenceUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.time.Duration
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class OpenVpnJobsTest {
    /**
     * A getter, so each use reads BaseActivity.dbHelper afresh and follows the helper that the
     * search test installs; the !! throws while none is set.
     */
    private val db get() = BaseActivity.dbHelper!!
    /**
     * Tests pick servers by line position, so csv[2] is public-jp1; the path is resolved against
     * the JVM's working directory.
     */
    private val csv = File("stubs/data/servers.csv").readLines() // 2, 3: JP; 4: GB; 5: FR
    /** A French server whose port never accepts: its attempt stays connecting. */
    private val dead = "dead,198.51.100.9,1,1,1,France,FR,1,1,1,1,x,x,," +
            Base64.getEncoder().encodeToString("client\nremote 127.0.0.1 1195\n".toByteArray())

    /** MainActivity once the list and location are in; the VPN consent given before unless [ask]. */
    private fun start(ask: Boolean = false): ActivityController<MainActivity> {
        val mc = AppHost.launch()
        // A null prepare result makes VpnService.prepare report that consent was already given, so
        // GO connects without the consent screen; j4 keeps that screen by passing ask = true.
        if (!ask) ShadowVpnService.setPrepareResult(null)
        assertTrue(AppHost.idleUntil(15000) { db.countryCount() == 3L && mc.get().tv_ip.text.toString() == "127.0.0.1" })
        return mc
    }

    private fun connected(m: MainActivity) = AppHost.idleUntil(10000) { VpnStatus.isVPNActive() && m.bt_connect.text == "STOP" }

    /**
     * Moves the main looper clock 31 s ahead and runs every task due by then, so a connect timer
     * fires without real waiting.
     */
    private fun timeout() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))

    private fun started(a: Activity): IntentForResult {
        var r: IntentForResult? = null
        // Entries from a plain startActivity carry request code -1, so they are dequeued and
        // skipped and the first activity opened for a result is returned; r!! throws if none came
        // in time.
        AppHost.idleUntil { shadowOf(a).nextStartedActivityForResult?.takeIf { it.requestCode >= 0 }.also { r = it } != null }
        return r!!
    }

    /** MainActivity pauses under DisconnectActivity, whose dialog [button] ends it, and gets its result. */
    private fun disconnect(mc: ActivityController<MainActivity>, req: IntentForResult, button: Int): Int {
        assertEquals(DisconnectActivity::class.java.name, req.intent.component!!.className)
        mc.pause()
        // setup() runs create, start and resume with MainActivity's intent, which brings up the
        // dialog.
        val d = Robolectric.buildActivity(DisconnectActivity::class.java, req.intent).setup().get()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        AppHost.idleUntil { d.isFinishing }
        // The result reaches MainActivity's onActivityResult before MainActivity resumes, as the
        // platform orders them; waiting on isFinishing above ensures the code and intent are
        // already set.
        shadowOf(mc.get()).receiveResult(req.intent, shadowOf(d).resultCode, shadowOf(d).resultIntent)
        mc.resume()
        return shadowOf(d).resultCode
    }

    @Test
    fun j1LaunchGoesFromSplashToMain() {
        var splash: Activity? = null
        val m = AppHost.launch(onSplash = { splash = it }).get()
        assertTrue(splash!!.isFinishing && !m.isFinishing)
        assertTrue(splash!!.findViewById<View>(R.id.bgSplash).background is AnimationDrawable)
        assertNotNull(m.getSystemService(NotificationManager::class.java).getNotificationChannel("vpn"))
        assertTrue((m.application as App).isInitHydra)
        assertNotNull(db.randomServerLocalBackup)
    }

    @Test
    fun j2WhereAmIAndOffline() {
        val m = start().get()
        assertEquals("Canada", m.tv_ip_info.text.toString())
        assertEquals("CA", PreferenceUtils.getCurrentCountryCode(m))
        // The block clears the active network before this second launch, so the app finds no
        // connection.
        val offline = AppHost.launch({
            val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
            shadowOf(cm).setActiveNetworkInfo(null)
        }).get()
        // The condition never holds, so this runs the looper for a full second and lets the
        // offline text settle before it is read.
        AppHost.idleUntil(1000) { false }
        assertEquals("Not connected to internet", offline.tv_ip_info.text.toString())
    }

    /** The stand-in serves the list over HTTPS only. */
    @Test
    fun j3ServerListLandsInDatabaseAndFailuresRetryUpTo4() {
        val m = start().get()
        assertEquals(listOf("FR", "JP", "GB"), db.uniqueCountries.map { it.countryCode })
        assertEquals(10L, db.serverCount()) // 6 of the local backup, 4 listed
        assertTrue(AppHost.idleUntil { m.cacheDir.listFiles()!!.none { it.name.endsWith(".csv") } }) // read, then deleted
        // Without this property every later download fails and is counted in dataAllFailCount. The
        // count is zeroed first so that only this call's attempts are counted.
        System.clearProperty("standin.serversCsv")
        BaseActivity.dataAllFailCount = 0
        m.getDataFromVPNGate()
        assertTrue(AppHost.idleUntil(10000) { BaseActivity.dataAllFailCount >= 4 })
        // Running one more second after the count reaches 4 lets a fifth attempt show, which the
        // equality below would catch.
        AppHost.idleUntil(1000) { false }
        assertEquals(4, BaseActivity.dataAllFailCount)
    }

    @Test
    fun j4GoConnectsToAStoredServer() {
        // ask = true leaves the prepare result set, so GO first opens the system's VPN consent
        // screen.
        val m = start(ask = true).get()
        m.bt_connect.performClick()
        val consent = started(m) // the system's VPN consent screen: the user accepts
        assertEquals(MainActivity.RC_START_VPN_PROFILE, consent.requestCode)
        shadowOf(m).receiveResult(consent.intent, Activity.RESULT_OK, null)
        assertTrue(connected(m))
        val s = m.currentServer!!
        assertTrue(s.hostName.startsWith("public-"))
        // Once connected, the info lines show the server's address and country instead of the
        // user's location.
        assertEquals(listOf(s.ip, s.countryLong), listOf(m.tv_ip.text.toString(), m.tv_ip_info.text.toString()))
        assertTrue(m.getSharedPreferences("vpn_preferences", 0).getString("last_connected_info", "")!!.contains(s.ip))
        assertNotNull(MainActivity.mVPNService)
    }

    @Test
    fun j5StopGoesThroughDisconnectActivity() {
        val mc = start()
        val m = mc.get()
        m.bt_connect.performClick()
        assertTrue(connected(m))
        m.bt_connect.performClick()
        val req = started(m)
        assertEquals(MainActivity.RC_DISCONNECT, req.requestCode)
        // STOP opens DisconnectActivity. Its negative button gives RESULT_CANCELED, and the VPN
        // stays connected.
        assertEquals(Activity.RESULT_CANCELED, disconnect(mc, req, DialogInterface.BUTTON_NEGATIVE))
        assertTrue(connected(m))
        m.bt_connect.performClick()
        assertEquals(Activity.RESULT_OK, disconnect(mc, started(m), DialogInterface.BUTTON_POSITIVE))
        assertTrue(AppHost.idleUntil { m.bt_connect.text == "GO" && VpnStatus.isVPNDisconnected() })
    }

    @Test
    fun j6ChooseACountry() {
        val mc = start()
        val m = mc.get()
        m.bt_select_country.performClick()
        val req = started(m)
        val list = Robolectric.buildActivity(ListCountryActivity::class.java, req.intent).setup().get()
        // canSearch turns true once the list has loaded, and 100 ms more of looper time passes
        // before the rows are read.
        assertTrue(AppHost.idleUntil { list.canSearch })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(listOf("France", "Japan", "United Kingdom"), AppHost.texts(list.rv_list_country))
        list.rv_list_country.getChildAt(2).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(list).resultCode)
        shadowOf(m).receiveResult(req.intent, Activity.RESULT_OK, shadowOf(list).resultIntent)
        assertTrue(connected(m))
        assertEquals("GB", m.currentServer!!.countryShort)
        // A second choice while connected goes through DisconnectActivity, which carries France
        // under KEY_COUNTRY_TO_CONNECT; confirming reconnects to public-fr1.
        shadowOf(m).receiveResult(req.intent, Activity.RESULT_OK, Intent().putExtra("country", Country("France", "FR", 0L)))
        val dis = started(m)
        assertEquals(MainActivity.RC_DISCONNECT_TO_CONNECT_TO_OTHER_COUNTRY, dis.requestCode)
        assertEquals("FR", dis.intent.getParcelableExtra<Country>("KEY_COUNTRY_TO_CONNECT")!!.countryCode)
        disconnect(mc, dis, DialogInterface.BUTTON_POSITIVE)
        assertTrue(connected(m))
        assertEquals("public-fr1", m.currentServer!!.hostName)
    }

    @Test
    fun j7AttemptNotUpInTimeMovesToAnotherServer() {
        val mc = start()
        val m = mc.get()
        // Only the unreachable server is stored, so the attempt stays connecting and the button
        // reads CANCEL.
        db.clearListServer()
        db.putLine(dead)
        m.bt_connect.performClick()
        assertTrue(AppHost.idleUntil { VpnStatus.isVPNConnecting() && m.bt_connect.text == "CANCEL" })
        m.bt_connect.performClick() // STOP while connecting, then the timer is released
        assertEquals(Activity.RESULT_OK, disconnect(mc, started(m), DialogInterface.BUTTON_POSITIVE))
        timeout()
        // idleUntil must return false here: for a whole second the VPN never left the disconnected
        // state, so the timer of the stopped attempt started nothing.
        assertEquals(false, AppHost.idleUntil(1000) { !VpnStatus.isVPNDisconnected() })
        m.bt_connect.performClick()
        assertTrue(AppHost.idleUntil { VpnStatus.isVPNConnecting() && m.currentServer?.hostName == "dead" })
        // The list is swapped while the attempt hangs. At timeout the next server is read from the
        // database as it is then, so the only one left, public-jp1, is used.
        db.clearListServer()
        db.putLine(csv[2])
        timeout()
        assertTrue(connected(m))
        assertEquals("public-jp1", m.currentServer!!.hostName)
    }

    @Test
    fun timerRunOutRetriesInTheSelectedCountry() {
        val m = start().get()
        db.clearListServer()
        db.putLine(dead)
        m.bt_select_country.performClick()
        shadowOf(m).receiveResult(started(m).intent, Activity.RESULT_OK, Intent().putExtra("country", Country("France", "FR", 0L)))
        assertTrue(AppHost.idleUntil { VpnStatus.isVPNConnecting() && m.currentServer?.hostName == "dead" })
        // The new list is csv[2..5] (JP, JP, GB, FR) plus eight copies of csv[4], which makes 12
        // lines: 9 British and 1 French. Ending on public-fr1 therefore shows that the retry stays
        // in the chosen country.
        db.clearListServer()
        (csv.subList(2, 6) + List(8) { csv[4] }).forEach { db.putLine(it) }
        timeout()
        assertTrue(connected(m))
        assertEquals("public-fr1", m.currentServer!!.hostName)
    }

    @Test
    fun countryWithoutServerShowsBusyDialog() {
        val m = start().get()
        val before = ShadowDialog.getLatestDialog()
        // No stored server is in Italy, so the busy dialog names that country and nothing
        // connects.
        m.randomConnectInCountry(Country("Italy", "IT", 0L), false)
        assertTrue(AppHost.idleUntil { ShadowDialog.getLatestDialog() !== before })
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(m.getString(R.string.busy_description, "Italy"), d.findViewById<TextView>(android.R.id.message)!!.text.toString())
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(ListCountryActivity::class.java.name, started(m).intent.component!!.className)
        assertTrue(VpnStatus.isVPNDisconnected())
    }

    @Test
    fun searchFiltersIgnoringCaseAndEmptyBoxRestoresTheList() {
        AppHost.reset()
        // Nothing is launched in this test, so a fresh DBHelper is set on BaseActivity and filled
        // with every csv line.
        BaseActivity.dbHelper = DBHelper(RuntimeEnvironment.getApplication())
        csv.forEach { db.putLine(it) }
        val list = Robolectric.buildActivity(ListCountryActivity::class.java).setup().get()
        assertTrue(AppHost.idleUntil { list.canSearch })
        // Reads the adapter's list rather than its views, so no layout pass is needed after each
        // search.
        val shown = { list.listCountryAdapter!!.listCountry!!.map { it.countryName } }
        // "AN" matches France and Japan regardless of case, but not United Kingdom.
        list.etSearch.setText("AN")
        assertEquals(listOf("France", "Japan"), shown())
        list.etSearch.setText("")
        assertEquals(listOf("France", "Japan", "United Kingdom"), shown())
    }
}
