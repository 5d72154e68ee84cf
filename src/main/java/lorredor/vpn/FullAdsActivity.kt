/*
 * Shows a full-screen house ad with two tap targets: the close button acts like the system back
 * key, and tapping the ad image logs click_inter_house_ads and opens a store listing.
 */
package lorredor.vpn

import android.view.View
import android.widget.ImageView

import lorredor.vpn.utils.DeviceUtils

import com.renveto.easyvpnfree.R

class FullAdsActivity: BaseActivity(), View.OnClickListener {
    override fun getLayoutId(): Int {
        return com.freevpnhotspot.maxvpn.R.layout.activity_full_ads
    }

    override fun createView() {
        findViewById<ImageView>(R.id.btClose).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivAds).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // A null view is ignored, and ids other than the two below do nothing.
        v?.apply {
            when (id) {
                com.freevpnhotspot.maxvpn.R.id.btClose -> {
                    onBackPressed()
                }
                com.freevpnhotspot.maxvpn.R.id.ivAds -> {
                    logEvent("click_inter_house_ads")
                    DeviceUtils.openAppInStore(this@FullAdsActivity, "com.freevpnhotspot.quoter")
                }
            }
        }

    }
}
