/*
 * Drives MainActivity through HydraJobTest.launch and checks how purchases, ad fill, remote
 * settings and the country check change what the app shows and stores. Anything that must hold
 * before the app starts goes inside the launch lambda: a recorded purchase, a remote settings
 * file, a country code or a preset permission. Ad fill is controlled with MobileAds.fillAds. The
 * tests wait with AppHost.idleUntil because the work runs on worker threads as well as on the main
 * looper. Private members of MainActivity are reached through reflection where the test needs
 * them.
 */
package lorredor.vpn

import android.view.View
import com.android.billingclient.api.BillingClient
import com.freevpnhotspot.maxvpn.R
import com.google.android.gms.ads.MobileAds
import com.renveto.easyvpnfree.App
import kotlinx.android.synthetic.main.activity_main.*
import lorredor.vpn.HydraJobTest.Companion.launch
import lorredor.vpn.utils.PreferenceUtils
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** J15 Remove ads, J16 Ads, J17 Remote settings, J20 Country check. */
@RunWith(RobolectricTestRunner::class)
class AdsBillingSettingsTest {
    /**
     * Idles for the full second, because the condition never holds; it is used to let pending work
     * finish before checking that something did not change.
     */
    private fun settle() = AppHost.idleUntil(1000) { false }

    /**
     * Writes the lines to a new temporary properties file and points remoteconfig.file at it. Each
     * call makes a fresh file, so a later call carries none of the earlier keys.
     */
    private fun remoteConfig(text: String) =
            System.setProperty("remoteconfig.file", File.createTempFile("remote", ".properties").apply { writeText(text) }.path)

    /**
     * Clicks the country button and waits until MainActivity has started an activity for result.
     * It then builds ListCountryActivity from that same intent, so the list sees the same extras.
     */
    private fun openCountryList(main: MainActivity) = main.bt_select_country.performClick().let {
        assertTrue(AppHost.idleUntil { shadowOf(main).peekNextStartedActivityForResult() != null })
        Robolectric.buildActivity(ListCountryActivity::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup().get()
    }

    @Test
    fun removeAdsPurchase() {
        // Before any purchase, the high-speed click leaves the app unpurchased, the ad container
        // shows content and the button lacks the pro label.
        val main = launch()
        settle()
        main.bt_high_speed.performClick()
        settle()
        assertFalse(PreferenceUtils.isPurchasedRemoveAds(main))
        assertTrue(main.rl_ads.isShown && main.rl_ads.childCount > 0)
        assertNotEquals("Pro version", main.bt_high_speed.text.toString())

        // The purchase is recorded only now, so the second click of the same button finds it and
        // switches the app to the pro state.
        BillingClient.recordPurchase("remove_ads")
        main.bt_high_speed.performClick()
        assertTrue(AppHost.idleUntil { main.bt_high_speed.text == "Pro version" })
        assertEquals(View.GONE, main.rl_ads.visibility)
        assertTrue(PreferenceUtils.isPurchasedRemoveAds(main))
    }

    @Test
    fun purchaseFoundInHistoryRemovesEveryAd() {
        // All of this runs after the reset and before the splash starts, so the purchase is
        // already in the history when the app starts up.
        val main = launch {
            BillingClient.recordPurchase("remove_ads")
            System.setProperty("hydra.countries", "de:4")
            PreferenceUtils.saveVipPermission(RuntimeEnvironment.getApplication(), "vip")
        }
        assertTrue(AppHost.idleUntil { App.getInstance().isRemovedAds })
        assertTrue(PreferenceUtils.isPurchasedRemoveAds(main))
        assertEquals(0, main.rl_ads.childCount)
        assertNull(main.getInterPopup())
        assertEquals("Pro version", main.bt_high_speed.text.toString())
        // Five ads would fill, so an ad missing from the list screen is missing because of the
        // purchase, not for lack of fill.
        MobileAds.fillAds(5)
        val list = openCountryList(main)
        settle()
        assertEquals(View.GONE, list.findViewById<View>(R.id.bannerLarge).visibility)
        assertEquals(View.GONE, list.findViewById<View>(R.id.rlHouseAds).visibility)
        assertNull(list.popup)
    }

    @Test
    fun adsFallBackWithoutFillAndGateThePathsWithFill() {
        // the splash's interstitial and MainActivity's two native ads fill, the banner does not
        val main = launch { MobileAds.fillAds(3) }
        // The banner got no fill, so the large banner stays hidden while the native ads show.
        assertTrue(AppHost.idleUntil { main.llNativeAds.isShown })
        assertEquals(View.GONE, main.bannerLarge.visibility)
        assertTrue(main.getInterPopup()!!.isLoaded)
        val list = openCountryList(main)
        // Opening the country list uses up the loaded interstitial.
        assertFalse(main.getInterPopup()!!.isLoaded)
        // All three fills are spent, so the list screen falls back to its house ads.
        assertTrue(AppHost.idleUntil { list.findViewById<View>(R.id.rlHouseAds).isShown })
    }

    @Test
    fun failedInterstitialIsRetriedAtMostMaxAdsRetryTimes() {
        val main = launch()
        // With no fill, a single load request keeps failing until the retries stop at maxAdsRetry.
        EventBus.getDefault().post(LoadAdEvent())
        settle()
        assertEquals(main.maxAdsRetry, main.countAdsFailed.toLong())
        // Fill that arrives after the retries have stopped is not picked up on its own; nothing
        // loads until the next request.
        MobileAds.fillAds(1)
        settle()
        assertFalse(main.getInterPopup()!!.isLoaded)
        EventBus.getDefault().post(LoadAdEvent())
        assertTrue(AppHost.idleUntil { main.getInterPopup()!!.isLoaded })
        // A successful load resets the failure count to zero.
        assertEquals(0, main.countAdsFailed)
    }

    @Test
    fun remoteSettingsReachPreferencesAndNewerVersionAsksToUpdate() {
        val main = launch {
            // The empty splash_time leaves the default, which the assertion below expects to be
            // 2500. The version code 2 is above the 1 that the next test treats as current, so an
            // update dialog must show.
            remoteConfig("ads_interval=1234\nenable_change_language=false\nweb_check_ip=https://ip.example/\n" +
                    "splash_time=\napp_version_code=2\n")
        }
        assertTrue(AppHost.idleUntil { PreferenceUtils.getAdsInterval(main) == 1234L })
        assertFalse(PreferenceUtils.isEnableChangeLanguage(main))
        assertEquals("https://ip.example/", PreferenceUtils.getWebCheckIp(main))
        assertEquals(2500L, PreferenceUtils.getSplashTime(main))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing && "Update available" in AppHost.texts(dialog.window!!.decorView))
    }

    @Test
    fun emptyRemoteValueKeepsStoredOneAndSameVersionAsksNothing() {
        val main = launch()
        // Kept so that any newer dialog would show up as a different latest dialog.
        val shown = ShadowDialog.getLatestDialog()
        remoteConfig("ads_interval=5000\napp_version_code=1\n")
        main.getRemoteConfig()
        assertTrue(AppHost.idleUntil { PreferenceUtils.getAdsInterval(main) == 5000L })
        // An empty value for the key must not overwrite the 5000 stored by the previous fetch.
        remoteConfig("ads_interval=\n")
        main.getRemoteConfig()
        settle()
        assertEquals(5000L, PreferenceUtils.getAdsInterval(main))
        // No new dialog appears, because version code 1 asks for no update.
        assertSame(shown, ShadowDialog.getLatestDialog())
    }

    @Test
    fun countryCheckDecidesWhetherTheNextLaunchSetsUpHydra() {
        // With CN as the looked-up country code, the app must store the permission "no".
        val main = launch { System.setProperty("standin.countryCode", "CN") }
        assertTrue(AppHost.idleUntil { PreferenceUtils.getVipPermission(main) == "no" })
        val app = App.getInstance()
        // Calling onCreate again replays the app start with the stored permission; with "no" it
        // skips Hydra setup.
        app.onCreate()
        assertFalse(app.isInitHydra)
        // With savePercentExcept at 100, the same "no" permission no longer blocks Hydra: the next
        // start sets Hydra up and sets isBannedButExcept.
        PreferenceUtils.savePercentExcept(main, 100)
        app.onCreate()
        assertTrue(app.isInitHydra && app.isBannedButExcept)
    }

    @Test
    fun countryListsDecideOnlyAnUnsettledPermission() {
        val main = launch()
        assertTrue(AppHost.idleUntil { PreferenceUtils.getVipPermission(main) == "vip" }) // CA is recommended
        // checkInBannedCountry is private, so it is invoked through reflection after storing the
        // permission and country under test.
        val check = MainActivity::class.java.getDeclaredMethod("checkInBannedCountry").apply { isAccessible = true }
        fun permission(code: String, stored: String): String {
            PreferenceUtils.saveVipPermission(main, stored)
            PreferenceUtils.saveCurrentData(main, "1.2.3.4", code, code, null)
            check.invoke(main)
            return PreferenceUtils.getVipPermission(main)
        }
        // Traced case by case: an "undefined" permission becomes "yes" for IR. A stored "yes"
        // becomes "vip" for JP and "no" for CN. A permission that is already "vip" or "no" stays
        // as it is, whatever the country.
        assertEquals("yes", permission("IR", "undefined"))
        assertEquals("vip", permission("JP", "yes"))
        assertEquals("no", permission("CN", "yes"))
        assertEquals("vip", permission("IR", "vip"))
        assertEquals("no", permission("CA", "no"))
    }
}
