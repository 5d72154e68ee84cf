/*
 * Robolectric tests of the screens around the VPN flow: FAQ, more apps, app list, settings,
 * full-screen ad, test screen, the connected and rate dialogs, and a connection that completes
 * behind another screen. A screen is usually built with setup() from the intent that a tap on
 * MainActivity started. Taps are checked by idling the looper for a second and taking the shadow's
 * next started activity. Preferences, BaseActivity.listNativeAds and the shadow package manager
 * carry state between the steps of a test.
 */
package lorredor.vpn

import android.app.Activity
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.freevpnhotspot.maxvpn.R
import com.google.android.gms.ads.formats.UnifiedNativeAd
import kotlinx.android.synthetic.main.activity_list_app.*
import kotlinx.android.synthetic.main.activity_main.*
import lorredor.vpn.utils.PreferenceUtils
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OtherScreensTest {
    /**
     * Runs one second of looper time, so work posted by a tap has finished before checks.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    /**
     * Returns the next intent the activity started and removes it from the queue, or null when the
     * tap started nothing.
     */
    private fun click(a: Activity, v: View): Intent? {
        v.performClick(); idle()
        return shadowOf(a).nextStartedActivity
    }
    private fun click(a: Activity, id: Int) = click(a, a.findViewById<View>(id))

    /** Launches the app, taps [view] on the main screen and returns the intent of the screen that it starts. */
    private fun started(view: MainActivity.() -> View): Intent = AppHost.launch().get().let { click(it, it.view())!! }

    private fun <T : Activity> build(cls: Class<T>, intent: Intent? = null) =
            Robolectric.buildActivity(cls, intent).setup().get()

    /**
     * Waits until the adapter is set and every item has a laid-out row, so the rows returned are
     * complete; if that never happens, whatever rows exist are returned.
     */
    private fun rows(rv: RecyclerView): List<View> {
        AppHost.idleUntil { rv.adapter != null && rv.childCount == rv.adapter!!.itemCount }
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /** J10: the FAQ screen shows the questions and answers; back closes it. */
    @Test
    fun faqScreen() {
        val faq = build(FAQActivity::class.java, started { mn_faq })
        idle()
        // k runs over question and answer and it over 1 to 5, so all ten strings from
        // faq_question_1 to faq_answer_5 must appear; a missing name gives id 0, and getString
        // then throws.
        assertTrue(AppHost.texts(faq).containsAll((1..5).flatMap { listOf("question", "answer").map { k ->
            faq.getString(faq.resources.getIdentifier("faq_${k}_$it", "string", faq.packageName)) } }))
        click(faq, R.id.backBtn)
        assertTrue(faq.isFinishing)
    }

    /** J11: the more-apps screen lists the stored promotion data; a tap opens the app's store page. */
    @Test
    fun moreAppsScreen() {
        // The intent is taken before the promotion data is saved, but the screen is built
        // afterwards, so it reads the saved data when created.
        val intent = started { mn_more_app }
        // The second entry has no cover and no avatar.
        PreferenceUtils.savePromotionData(RuntimeEnvironment.getApplication(), """[
            {"cover":"","avatar":"","title":"Quoter","description":"Daily quotes","package":"com.freevpnhotspot.quoter"},
            {"title":"Notes","description":"Plain notes","package":"org.example.notes"}]""")
        val p = build(PromotionActivity::class.java, intent)
        val rows = rows(p.findViewById(R.id.rvListApp))
        assertEquals(listOf(listOf("Quoter", "Daily quotes"), listOf("Notes", "Plain notes")), rows.map { AppHost.texts(it) })
        // Tapping a row opens the store page of that entry's package.
        assertEquals("market://details?id=org.example.notes", click(p, rows[1])!!.dataString)
    }

    /** J12: user apps only, priority apps first, the house entry while missing, search, tap, open count. */
    @Test
    fun appListScreen() {
        val intent = started { bt_open_apps }
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        // Installs a package in the shadow package manager with only a label and flags.
        fun install(pkg: String, label: String, flags: Int = 0) = pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().also { it.packageName = pkg; it.nonLocalizedLabel = label; it.flags = flags }
        })
        install("org.example.notes", "Notes")
        install("com.whatsapp", "WhatsApp")
        // A FLAG_SYSTEM package must be left out of the list.
        install("org.example.system", "System", ApplicationInfo.FLAG_SYSTEM)
        // Only this package gets a launcher activity, so only it can be opened from the list.
        pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.whatsapp"),
                ResolveInfo().apply { activityInfo = ActivityInfo().also { it.packageName = "com.whatsapp"; it.name = "com.whatsapp.Main" } })
        var list = build(ListAppActivity::class.java, intent)
        fun names() = rows(list.rv_list_app).map { AppHost.texts(it).single() }
        // The house entry, not yet installed, comes first with "(Ads)", then the priority app,
        // then the rest; the system app is absent.
        assertEquals(listOf("Quoter (Ads)", "WhatsApp", "Notes"), names())
        list.bt_setting.performClick()
        // "NOT" finds Notes regardless of case.
        list.etSearch.setText("NOT"); idle()
        assertEquals(listOf("Notes"), names())
        list.etSearch.setText(""); idle()
        assertEquals("com.whatsapp.Main", click(list, list.rv_list_app.getChildAt(1))!!.component!!.className)
        // Tapping the missing house entry opens its store page and shows a toast. Once the app is
        // installed without a launcher entry, the tap starts nothing and a different toast
        // appears.
        assertEquals("market://details?id=com.freevpnhotspot.quoter", click(list, list.rv_list_app.getChildAt(0))!!.dataString)
        assertEquals("You must install first", ShadowToast.getTextOfLatestToast())
        install("com.freevpnhotspot.quoter", "Quoter")
        assertNull(click(list, list.rv_list_app.getChildAt(0))) // installed now, but no launcher entry
        assertEquals("Sorry, can't open this app *_*", ShadowToast.getTextOfLatestToast())
        list = build(ListAppActivity::class.java, intent)
        // After a rebuild, the installed house app appears under its plain label; comparing sets
        // ignores order.
        assertEquals(setOf("WhatsApp", "Quoter", "Notes"), names().toSet())
        assertEquals(2, PreferenceUtils.getOpenAppCount(list))
    }

    /** J13: the settings screen's buttons. */
    @Test
    fun settingsScreen() {
        AppHost.reset()
        val s = build(SettingActivity::class.java)
        assertTrue(click(s, R.id.bt_more_app)!!.dataString!!.startsWith("market://dev?id="))
        assertEquals("market://details?id=" + s.packageName, click(s, R.id.bt_rate_feedback)!!.dataString)
        assertEquals(FAQActivity::class.java.name, click(s, R.id.bt_faq)!!.component!!.className)
        click(s, R.id.bt_ios)
        // bt_ios shows a dialog whose positive button starts a share chooser.
        val share = click(s, (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_POSITIVE))!!
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        click(s, R.id.bt_back)
        assertTrue(s.isFinishing)
    }

    /** J14: the full-screen house ad opens its store page and closes. */
    @Test
    fun fullScreenAd() {
        AppHost.reset()
        val f = build(FullAdsActivity::class.java)
        assertEquals("market://details?id=com.freevpnhotspot.quoter", click(f, R.id.ivAds)!!.dataString)
        click(f, R.id.btClose)
        assertTrue(f.isFinishing)
    }

    /** J22: the test screen opens on activity_test. */
    @Test
    fun testScreen() {
        AppHost.reset()
        val t = build(TestActivity::class.java)
        val root = t.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        // The root view's background must be color_background.
        assertEquals(t.getColor(R.color.color_background), (root.background as ColorDrawable).color)
    }

    /** J18: the connected dialog before the third connection, then the rate dialog until "never". */
    @Test
    fun connectedThenRateDialog() {
        AppHost.reset()
        BaseActivity.listNativeAds.add(UnifiedNativeAd())
        // FAQActivity only hosts the dialogs that showRateDialog raises.
        val a = build(FAQActivity::class.java)
        var done = 0
        // Each call passes a callback that counts in done, and returns the framework AlertDialog
        // that ShadowAlertDialog tracks, which must be showing.
        fun show(): android.app.AlertDialog {
            a.showRateDialog { done++ }
            return ShadowAlertDialog.getLatestAlertDialog().also { assertTrue(it.isShowing) }
        }
        for (i in 1..4) {
            val d = show()
            val never = d.getButton(BUTTON_NEUTRAL)
            // Only the third dialog shows the neutral button. Rounds 1, 2 and 4 close with the
            // positive button and round 3 with the neutral one, and done equalling i proves one
            // callback per dialog.
            assertEquals(i == 3, never.visibility == View.VISIBLE)
            (if (i == 3) never else d.getButton(BUTTON_POSITIVE)).performClick(); idle()
            assertEquals(i, done)
        }
        // After that neutral choice the rate dialog is switched off.
        assertFalse(PreferenceUtils.isShowRateDialog(a))
    }

    /** J21: a connection that completes behind another screen shows the dialog there and relaunches MainActivity. */
    @Test
    fun connectedBehindAnotherScreen() {
        val main = AppHost.launch()
        val a = main.get()
        repeat(2) { PreferenceUtils.saveConnectedCount(a) }
        ShadowVpnService.setPrepareResult(null) // the VPN consent was given before
        // The app-list screen is opened right after GO, before the connection completes, and
        // MainActivity is paused beneath it.
        a.bt_connect.performClick()
        a.bt_open_apps.performClick()
        main.pause()
        val list = build(ListAppActivity::class.java, shadowOf(a).nextStartedActivity)
        // Waits up to 15 s for the dialog to show on the list screen.
        assertTrue(AppHost.idleUntil(15000) { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        // The dialog's negative button starts MainActivity again, with the server's country name
        // and address in countryInfo and ipInfo.
        val relaunch = click(list, ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_NEGATIVE))!!
        assertEquals(MainActivity::class.java.name, relaunch.component!!.className)
        assertEquals(a.currentServer!!.countryLong, relaunch.getStringExtra("countryInfo"))
        assertEquals(a.currentServer!!.ip, relaunch.getStringExtra("ipInfo"))
    }
}
