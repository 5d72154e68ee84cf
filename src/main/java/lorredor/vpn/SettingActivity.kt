/*
 * Settings screen whose rows all share one click listener, the activity itself. createView
 * registers the six views, and onClick dispatches on the view id to back navigation, store pages,
 * a share dialog or the FAQ.
 */
package lorredor.vpn

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import lorredor.vpn.utils.DeviceUtils

import com.freevpnhotspot.maxvpn.R

class SettingActivity : BaseActivity(), View.OnClickListener {

    /**
     * A null view is ignored, and an id with no branch in the when falls through with no effect.
     */
    override fun onClick(v: View?) {
        v?.let {
            when (v.id) {
                R.id.bt_back -> onBackPressed()
                R.id.bt_my_ip -> {
                    // No action for this button
                }
                R.id.bt_more_app -> DeviceUtils.openAccInStore(this)
                R.id.bt_ios -> showDialogShareApp()
                R.id.bt_rate_feedback -> DeviceUtils.openAppInStore(this)
                R.id.bt_faq -> showFAQ()
            }

        }
    }

    /**
     * Each lookup is dereferenced directly, so every one of these ids must exist in the layout.
     * Each id also needs a matching branch in onClick to do anything.
     */
    override fun createView() {
        findViewById<ImageView>(com.renveto.easyvpnfree.R.id.bt_back).setOnClickListener(this)
        findViewById<LinearLayout>(com.renveto.easyvpnfree.R.id.bt_my_ip).setOnClickListener(this)
        findViewById<LinearLayout>(com.renveto.easyvpnfree.R.id.bt_more_app).setOnClickListener(this)
        findViewById<LinearLayout>(com.renveto.easyvpnfree.R.id.bt_ios).setOnClickListener(this)
        findViewById<LinearLayout>(com.renveto.easyvpnfree.R.id.bt_rate_feedback).setOnClickListener(this)
        findViewById<LinearLayout>(com.renveto.easyvpnfree.R.id.bt_faq).setOnClickListener(this)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_setting
    }


}
