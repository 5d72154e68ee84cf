/*
 * Shows the FAQ screen: getLayoutId supplies activity_faq to BaseActivity, and createView makes
 * the back button finish the activity and adds a FaqFragment to frameLayout.
 */
package lorredor.vpn

import android.widget.ImageView

import com.renveto.easyvpnfree.R

class FAQActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return com.freevpnhotspot.maxvpn.R.layout.activity_faq
    }

    override fun createView() {
        findViewById<ImageView>(R.id.backBtn)?.setOnClickListener { this@FAQActivity.finish() }
        supportFragmentManager?.beginTransaction()?.add(com.freevpnhotspot.maxvpn.R.id.frameLayout, FaqFragment())?.commitAllowingStateLoss()
    }

}
