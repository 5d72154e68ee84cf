/*
 * Checks the VIP path end to end: countries served by HydraSdk are taken from the hydra.countries
 * property, picked on the VIP tab, then connected and stopped. It also covers retries with
 * fallback to OpenVPN, and the conditions under which randomConnect picks Hydra. The companion's
 * launch is the shared entry point the other test classes import; it waits for the location and
 * the country list, so tests start on a filled main screen. setLoggedIn writes HydraSdk's private
 * loggedIn field to set the login state.
 */
package lorredor.vpn

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.anchorfree.hydrasdk.HydraSdk
import com.renveto.easyvpnfree.App
import kotlinx.android.synthetic.main.activity_list_country.rv_list_country_vip
import kotlinx.android.synthetic.main.activity_list_country.tabLayout
import kotlinx.android.synthetic.main.activity_main.*
import lorredor.vpn.utils.PreferenceUtils
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** J8 VIP locations through Hydra. */
@RunWith(RobolectricTestRunner::class)
class HydraJobTest {
    companion object {
        /** AppHost.launch() with [settings] applied after the reset, before the splash starts; once the location and server list are in. */
        fun launch(settings: () -> Unit = {}): MainActivity {
            val main = AppHost.launch(settings).get()
            // Both must hold: tv_ip filled by the location lookup, and at least one country in the
            // database.
            AppHost.idleUntil { main.tv_ip.text.isNotEmpty() && BaseActivity.dbHelper!!.countryCount() > 0 }
            return main
        }

        fun setLoggedIn(value: Boolean) =
                HydraSdk::class.java.getDeclaredField("loggedIn").apply { isAccessible = true }.set(null, value)
    }

    @Test
    fun vipLocationConnectsAndDisconnectsThroughHydra() {
        // The test relies only on these three codes giving three VIP countries in this order.
        val main = launch { System.setProperty("hydra.countries", "de:4,us:7,in:2") }
        assertTrue(AppHost.idleUntil { PreferenceUtils.getListVipCountryData(main).size == 3 })
        main.bt_select_country.performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        val list = Robolectric.buildActivity(ListCountryActivity::class.java, request.intent).setup().get()
        // Tab index 1 holds the VIP list.
        list.tabLayout.getTabAt(1)!!.select()
        val rv = list.rv_list_country_vip
        // Advances the looper clock in 50 ms steps inside the wait, so delayed work on the list
        // runs until all three rows are laid out and shown.
        assertTrue(AppHost.idleUntil {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); rv.childCount == 3 && rv.isShown
        })
        assertEquals(listOf("Germany", "United States", "India"), AppHost.texts(rv)) // "in" can't name a resource
        // Tapping the first row finishes the list with RESULT_OK and a country_vip extra whose
        // JSON contains "de".
        rv.getChildAt(0).performClick()
        val result = shadowOf(list).resultIntent
        assertTrue(list.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(list).resultCode)
        assertTrue(result.getStringExtra("country_vip")!!.contains("\"de\""))
        // Robolectric does not deliver the result by itself; receiveResult passes it to
        // MainActivity's onActivityResult.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result)
        val up = AppHost.idleUntil { main.connectedHydra && main.bt_connect.text == "STOP" }
        // The message carries the state values, so a timeout shows how far the connection got.
        assertTrue("${main.connectedHydra} ${main.bt_connect.text} ${main.connectHydraCount}", up)
        assertEquals("Germany", main.tv_ip_info.text.toString())

        val shown = ShadowDialog.getLatestDialog()
        // Stop first asks for confirmation; pressing the positive button disconnects Hydra and
        // turns the button back to GO.
        main.bt_connect.performClick()
        assertTrue(AppHost.idleUntil { ShadowDialog.getLatestDialog() != shown })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(AppHost.idleUntil { !main.connectedHydra && main.bt_connect.text == "GO" })
    }

    /** A start that fails (here before login: NOT_AUTHORIZED) is retried up to MAX_CONNECT_HYDRA, then OpenVPN. */
    @Test
    fun failedHydraStartRetriesUpToLimitThenFallsBackToOpenVpn() {
        val main = launch()
        // While logged out, every Hydra start fails as not authorized.
        setLoggedIn(false)
        val retries = main.numberOfCountryRetry
        val toasts = ShadowToast.shownToastCount()
        // Both flags set make this a retried start. It tries MAX_CONNECT_HYDRA times, counts one
        // country retry and shows one toast with the error, then connects through OpenVPN.
        main.connectHydraVPN(CountryData("de", main), true, false)
        assertTrue(AppHost.idleUntil { main.currentServer != null }) // OpenVPN picked a server
        assertEquals(main.MAX_CONNECT_HYDRA, main.connectHydraCount)
        assertEquals(retries + 1, main.numberOfCountryRetry)
        assertEquals(toasts + 1, ShadowToast.shownToastCount())
        assertEquals("User unauthorized", ShadowToast.getTextOfLatestToast())

        // a pick (no retry flags) falls back after its first failure
        main.connectHydraCount = 0
        // connectHydraCount was reset just before, so the count of 1 reflects only this pick's
        // attempts.
        main.connectHydraVPN(CountryData("us", main))
        assertTrue(AppHost.idleUntil { main.numberOfCountryRetry == retries + 2 })
        assertEquals(1, main.connectHydraCount)
    }

    @Test
    fun randomConnectUsesHydraOnlyWhenIsHydraOkHolds() {
        val main = launch { System.setProperty("hydra.countries", "de:4") }
        assertTrue(AppHost.idleUntil {
            PreferenceUtils.getListVipCountryData(main).isNotEmpty() && PreferenceUtils.getVipPermission(main) == "vip"
        })
        val app = App.getInstance()
        // the OpenVPN branch counts a retry, the Hydra branch does not
        fun hydra(): Boolean = main.numberOfCountryRetry.let { main.randomConnect(); main.numberOfCountryRetry == it }
        PreferenceUtils.saveVipPermission(main, "yes")
        main.numberOfCountryRetry = 0
        // With permission "yes", the first launch goes to Hydra.
        assertTrue(hydra()) // first launch
        // Once a launch has been logged, "yes" goes to OpenVPN, and each call counts a retry. The
        // fourth call goes to Hydra, so OpenVPN is tried three times before the switch.
        PreferenceUtils.logLaunchAppCount(main)
        assertEquals(listOf(false, false, false, true), List(4) { hydra() }) // OpenVPN retries used up
        main.numberOfCountryRetry = 0
        // A banned-but-excepted app goes to Hydra even with permission "yes"; clearing the flag
        // sends the call back to OpenVPN.
        app.isBannedButExcept = true
        assertTrue(hydra())
        app.isBannedButExcept = false
        assertFalse(hydra())
        // "vip" goes to Hydra only while Hydra switching is enabled, isInitHydra is set, Hydra is
        // logged in and the VIP country list is not empty. Each of these is turned off in turn
        // below, and each time the call goes to OpenVPN.
        PreferenceUtils.saveVipPermission(main, "vip")
        assertTrue(hydra())
        PreferenceUtils.saveEnableSwitchToHydra(main, false)
        assertFalse(hydra())
        PreferenceUtils.saveEnableSwitchToHydra(main, true)
        app.isInitHydra = false
        assertFalse(hydra())
        app.isInitHydra = true
        setLoggedIn(false)
        assertFalse(hydra())
        setLoggedIn(true)
        PreferenceUtils.setListVipCountryData(main, emptyList())
        assertFalse(hydra())
    }
}
