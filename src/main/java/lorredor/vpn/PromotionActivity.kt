/*
 * Shows a list of promoted apps built from a JSON array kept in preferences. createView sets up
 * the list and the back button, then parses the data on a worker thread. It builds an adapter
 * whose click handler logs an event and opens that app's store page. It then goes back to the UI
 * thread to attach the adapter and hide the progress bar.
 */
package lorredor.vpn

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import lorredor.vpn.utils.DeviceUtils
import lorredor.vpn.utils.LogUtils
import lorredor.vpn.utils.PreferenceUtils

import com.renveto.easyvpnfree.R

import org.json.JSONArray

class PromotionActivity : BaseActivity() {

    override fun createView() {
        val rvListApp = findViewById<RecyclerView>(R.id.rvListApp)
        rvListApp.layoutManager = LinearLayoutManager(this)

        val bt_back = findViewById<ImageView>(R.id.bt_back)
        bt_back?.setOnClickListener {
            onBackPressed()
        }

        // The parsing and adapter building run off the main thread, so the view changes must be
        // posted through runOnUiThread.
        Thread {
            val listApp = getPromotionData()
            val listPromotionAppAdapter =
                ListPromotionAppAdapter(
                    listApp,
                    object : ListPromotionAppAdapter.OnPromotionAppClick {
                        override fun onPromotionAppClick(packageName: String) {
                            // The event name carries the clicked package, so each promoted app is
                            // counted under its own event.
                            logEvent("Click_Promotion_$packageName")
                            DeviceUtils.openAppInStore(this@PromotionActivity, packageName)
                        }
                    }
                )

            runOnUiThread {
                // The list is looked up again by id instead of reusing rvListApp, and the safe
                // call skips the update if the view is not found.
                findViewById<RecyclerView>(R.id.rvListApp)?.adapter =
                    listPromotionAppAdapter
                findViewById<ProgressBar>(R.id.pb_loading)?.visibility =
                    View.GONE
            }
        }.start()
    }

    /**
     * Makes one PromotionApp per array element, in array order, so an empty array gives an empty
     * list. Malformed JSON text makes the JSONArray constructor throw, and nothing here catches
     * it.
     */
    fun getPromotionData(): MutableList<PromotionApp> {
        val listApp = mutableListOf<PromotionApp>()
        val promotionData = PreferenceUtils.getPromotionData(this)
        val json = JSONArray(promotionData)
        for (i: Int in 0 until json.length()) {
            val app = PromotionApp(json.optJSONObject(i))
            LogUtils.d("testGetPromotionData AppName = ${app.title}")
            listApp.add(app)
        }
        return listApp
    }

    override fun getLayoutId(): Int {
        return com.freevpnhotspot.maxvpn.R.layout.activity_promotion
    }

}
