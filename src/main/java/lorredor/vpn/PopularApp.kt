/*
 * Plain holder for one app-list entry. Its type takes TYPE_LOCAL or TYPE_OTHER and decides how the
 * entry is drawn and handled.
 */
package lorredor.vpn

/**
 * An entry of the app list that is not read from the installed apps. TYPE_LOCAL entries are launched
 * and show the icon of their installed package; TYPE_OTHER entries show resource (or image) and go to
 * the adapter's OnAppSelect.
 */
class PopularApp(val packageName: String, val name: String, val image: String, val resource: Int, val type: Int) {

    companion object {
        val TYPE_LOCAL = 0

        val TYPE_OTHER = 1
    }
}
