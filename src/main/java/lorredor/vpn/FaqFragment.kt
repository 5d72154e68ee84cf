/*
 * Inflates the static FAQ layout, holding no state and wiring no views.
 */
package lorredor.vpn

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.freevpnhotspot.maxvpn.R

/**
 * The questions and answers shown in FAQActivity's frameLayout.
 */
class FaqFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // false because the fragment manager adds the returned view to the container itself.
        return inflater.inflate(R.layout.fragment_faq, container, false)
    }
}
