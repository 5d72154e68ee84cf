/*
 * An AppCompatTextView subclass that adds nothing but its three constructors. They forward to the
 * superclass, so the view can be built in code or inflated from XML with attributes and a style.
 */
package lorredor.vpn.custom

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

/**
 * The TextView of the menu, app-list and country-list rows (item_list_app, bottom_lib_item).
 */
class MenuFont : AppCompatTextView {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}
