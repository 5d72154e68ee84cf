/*
 * Checks the main screen's own controls after AppHost.launch. These are the drawer menu and the
 * intents its entries and buttons start, the language dialog, and the interstitial before the app
 * list. It also covers back handling with the house-ad popup, the one-time pro notice and the rate
 * dialog at the third connection. click performs the click, idles a second and returns the next
 * started intent, so each assertion sees exactly what that click launched.
 */
package lorredor.vpn

import android.app.Activity
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat.START
import com.freevpnhotspot.maxvpn.R
import com.google.android.gms.ads.MobileAds
import kotlinx.android.synthetic.main.activity_main.*
import lorredor.vpn.utils.DeviceUtils
import lorredor.vpn.utils.PreferenceUtils
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * Advances the main looper's clock one second, letting work posted up to that far ahead run.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    /** Frames drawn as the screen would draw them, so that animations (the drawer's) run. */
    private fun frames(a: Activity) = repeat(20) {
        // Twenty rounds of 50 ms advance the clock one second in all, each followed by a draw of
        // the whole window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        a.window.decorView.run { draw(Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888))) }
    }
    private fun click(a: Activity, v: View): Intent? {
        v.performClick(); idle()
        // Returns null if the click started nothing; callers use !! where an intent is expected.
        return shadowOf(a).nextStartedActivity
    }

    /** J9: the drawer and the page buttons of the main screen. */
    @Test
    fun menuAndButtons() {
        val a = AppHost.launch().get()
        a.bt_menu.performClick(); frames(a)
        assertTrue(a.drawer_layout.isDrawerOpen(START))
        assertEquals(DeviceUtils.getVersionName(a), a.tvVersion.text.toString())
        val share = click(a, a.mn_share)!!
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        val store = "market://details?id=" + a.packageName
        assertEquals(store.replace("market://", "https://play.google.com/store/apps/"),
                share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        val ip = PreferenceUtils.getWebCheckIp(a)
        // Feedback opens the store page, both IP buttons open the configured check-IP page, and
        // speed test opens a fixed page; each is compared on the intent's data.
        for ((v, uri) in listOf(a.mn_feedback to store, a.mn_ip to ip, a.bt_ip to ip, a.bt_speed_test to "https://fast.com/"))
            assertEquals(uri, click(a, v)!!.dataString)
        assertTrue(click(a, a.mn_more)!!.dataString!!.startsWith("market://dev?id="))
        assertEquals(FAQActivity::class.java.name, click(a, a.mn_faq)!!.component!!.className)
        assertEquals(PromotionActivity::class.java.name, click(a, a.mn_more_app)!!.component!!.className)
    }

    /** J9: the language dialog offers English, Arabic and Portuguese; a pick shows the screen in it. */
    @Test
    fun languagePickShowsScreenInIt() {
        val main = AppHost.launch()
        main.get().mn_language.performClick(); idle()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        assertEquals(listOf("English", "العربية", "Português"), (0..2).map { list.adapter.getItem(it) })
        // Item 1 is the Arabic entry; afterwards the screen's visible texts must include the
        // Arabic string checked here.
        list.performItemClick(null, 1, 1L); idle()
        assertTrue(AppHost.texts(main.get()).contains("اختر الدولة"))
    }

    /** J9: bt_open_apps opens the app list, with the interstitial on every other opening only when one is loaded. */
    @Test
    fun openAppsInterstitialEveryOtherOpening() {
        val a = AppHost.launch().get()
        // Each round gives the stored open count, whether an interstitial is loaded first, and
        // whether one is shown. Count 1 shows nothing, and count 2 with a loaded ad still shows
        // nothing, so the ad stays loaded. Count 3 shows the ad kept from round 2, which sets the
        // last-show time and leaves no ad loaded.
        for ((count, fill, shown) in listOf(Triple(1, false, false), Triple(2, true, false), Triple(3, false, true))) {
            PreferenceUtils.logOpenAppCount(a, count)
            // loadInterAds is called directly, so the single fill goes to the interstitial.
            if (fill) { MobileAds.fillAds(1); a.loadInterAds(); idle() }
            assertEquals(ListAppActivity::class.java.name, click(a, a.bt_open_apps)!!.component!!.className)
            assertEquals(shown, PreferenceUtils.getLastTimeShowAds(a) > 0)
            assertEquals(!shown && fill, a.getInterPopup()!!.isLoaded)
        }
    }

    /** J9: back closes the drawer, then the house-ad popup, then the screen; the popup's controls. */
    @Test
    fun backAndHouseAdPopup() {
        val a = AppHost.launch().get()
        a.rlPopup.visibility = View.VISIBLE
        // Tapping the image opens the store page of the promoted package and hides the popup; the
        // close button hides it as well.
        assertEquals("market://details?id=com.freevpnhotspot.quoter", click(a, a.ivPopup)!!.dataString)
        assertEquals(View.GONE, a.rlPopup.visibility)
        a.rlPopup.visibility = View.VISIBLE
        a.btClose.performClick()
        assertEquals(View.GONE, a.rlPopup.visibility)
        a.bt_menu.performClick(); frames(a)
        a.rlPopup.visibility = View.VISIBLE
        // With both the drawer and the popup open, back closes only the drawer. The second back
        // hides the popup, and only the third finishes the activity.
        a.onBackPressed(); frames(a)
        assertFalse(a.drawer_layout.isDrawerOpen(START))
        assertEquals(View.VISIBLE, a.rlPopup.visibility)
        a.onBackPressed()
        assertEquals(View.GONE, a.rlPopup.visibility)
        assertFalse(a.isFinishing)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    /** J19: the pro notice shows at the first launch only. */
    @Test
    fun proNoticeShowsOnce() {
        // Launches twice in one test. reset leaves the stored preferences alone, so the notice
        // with this title must appear in exactly one of all the dialogs shown.
        AppHost.launch()
        val title = AppHost.launch().get().getString(R.string.notify_pro_version_title)
        assertEquals(1, ShadowDialog.getShownDialogs().count { AppHost.texts(it.window!!.decorView).contains(title) })
    }

    /** J18: the third connection shows the rate dialog; yes opens the store page and turns it off. */
    @Test
    fun rateDialogAtThirdConnection() {
        val a = AppHost.launch().get()
        // Two connections are already counted, so the one made here is the third.
        repeat(2) { PreferenceUtils.saveConnectedCount(a) }
        // With a null prepare result, VpnService.prepare needs no consent screen, so the click
        // connects directly.
        ShadowVpnService.setPrepareResult(null) // the VPN consent was given before
        a.bt_connect.performClick()
        // Waits up to 15 s for the connection and the dialog, then one more second to confirm the
        // count does not rise past 3.
        assertTrue(AppHost.idleUntil(15000) { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        AppHost.idleUntil(1000) { false }
        assertEquals(3, PreferenceUtils.getConnectedCount(a)) // one connection counts once
        val rate = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(AppHost.texts(rate.window!!.decorView).contains(a.getString(R.string.connected_description)))
        // The positive button opens this package's store page and turns the rate dialog off for
        // later.
        assertEquals("market://details?id=" + a.packageName, click(a, rate.getButton(BUTTON_POSITIVE))!!.dataString)
        assertFalse(PreferenceUtils.isShowRateDialog(a))
    }
}
