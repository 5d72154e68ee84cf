/*
 * Shows the test layout; createView starts a background thread whose body is empty.
 */
package lorredor.vpn

import com.freevpnhotspot.maxvpn.R

class TestActivity : BaseActivity() {

    override fun createView() {
        Thread {
        }.start()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_test
    }

}
