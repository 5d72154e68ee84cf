/*
 * Shows a grid of square app tiles from one list that mixes PopularApp and DeviceApp entries,
 * choosing each row's holder by the item's runtime class. getItemViewType tags each position,
 * onCreateViewHolder inflates the same item layout for both tags, and onBindViewHolder casts both
 * holder and item to match that tag. Clicking a tile launches an installed package through the
 * PackageManager, except a non-local PopularApp, whose package name goes to the onAppSelect
 * listener instead. Every item must be a PopularApp or a DeviceApp, or the cast while binding
 * fails.
 */
package lorredor.vpn

import android.content.pm.PackageManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import lorredor.vpn.custom.MenuFont

import com.bumptech.glide.Glide
import com.freevpnhotspot.maxvpn.R

/**
 * listApplicationInfo is a var, so callers can swap the list; itemWidth sets both tile sides.
 */
class ListAppAdapter(var listApplicationInfo: List<Any>, val itemWidth: Int, val packageManager: PackageManager) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Gets the package name of a clicked non-local popular app; while null, such clicks do
     * nothing.
     */
    var onAppSelect: OnAppSelect? = null

    companion object {
        /**
         * Returned for PopularApp items; any other item gets TYPE_OTHER.
         */
        val TYPE_POPUPAR = 0

        val TYPE_OTHER = 1
    }

    inner class ListPopularAppViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun setData(applicationInfo: PopularApp) {
            // Both sides use itemWidth, so each tile is square; this relies on the view having
            // layout params, which inflating with the parent supplies.
            itemView.layoutParams.width = itemWidth
            itemView.layoutParams.height = itemWidth

            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    //Open app if app installed
                    if (applicationInfo.type == PopularApp.TYPE_LOCAL) {
                        // getLaunchIntentForPackage gives null when the package has no launchable
                        // activity, which leads to the toast below.
                        val intent = packageManager.getLaunchIntentForPackage(applicationInfo.packageName)
                        if (intent != null) {
                            itemView.context.startActivity(intent)
                        } else {
                            Toast.makeText(itemView.context, "Sorry, can't open this app *_*", Toast.LENGTH_LONG).show()
                        }
                    } else {
                        // Only popular apps that are not local reach the listener.
                        if (onAppSelect != null) {
                            onAppSelect?.onAppSelect(applicationInfo.packageName)
                        }
                    }

                }
            })
            // getApplicationInfo throws NameNotFoundException for a package that is not installed,
            // so TYPE_LOCAL entries must name an installed package; other entries load their
            // resource through Glide.
            if (applicationInfo.type == PopularApp.TYPE_LOCAL) {
                val icon = packageManager.getApplicationIcon(packageManager
                    .getApplicationInfo(applicationInfo.packageName, 0))
                itemView.findViewById<ImageView>(com.renveto.easyvpnfree.R.id.iv_app_icon).setImageDrawable(icon)
            } else {
                Glide.with(itemView.context)
                    .load(applicationInfo.resource)
                    .into(itemView.findViewById<ImageView>(com.renveto.easyvpnfree.R.id.iv_app_icon))
            }

            val appName = itemView.findViewById<MenuFont>(com.renveto.easyvpnfree.R.id.tv_app_name)
            appName.text = applicationInfo.name
        }

    }

    /**
     * Holder for device apps: a click always tries to launch the package and never calls
     * onAppSelect.
     */
    inner class ListAppViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun setData(applicationInfo: DeviceApp) {
            itemView.layoutParams.width = itemWidth
            itemView.layoutParams.height = itemWidth

            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    //Open app if app installed
                    val intent = packageManager.getLaunchIntentForPackage(applicationInfo.applicationInfo.packageName)
                    if (intent != null) {
                        itemView.context.startActivity(intent)
                    } else {
                        Toast.makeText(itemView.context, "Sorry, can't open this app *_*", Toast.LENGTH_LONG).show()
                    }
                }
            })

            Glide.with(itemView.context)
                .load("")
                .placeholder(applicationInfo.appIcon)
                .into(itemView.findViewById<ImageView>(com.renveto.easyvpnfree.R.id.iv_app_icon))

            val appName = itemView.findViewById<MenuFont>(com.renveto.easyvpnfree.R.id.tv_app_name)
            appName.text = applicationInfo.appName

        }

    }

    /**
     * Both view types inflate item_list_app; only the holder class differs, and any viewType other
     * than TYPE_OTHER gets the popular-app holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == TYPE_OTHER) {
            return ListAppViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_list_app, parent, false))
        } else {
            return ListPopularAppViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_list_app, parent, false))
        }
    }

    override fun getItemCount(): Int {
        return listApplicationInfo.size
    }

    /**
     * The type is worked out again here to pick the casts, matching the type the holder was
     * created with; for example, a PopularApp at position 0 gives type 0 and a
     * ListPopularAppViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == TYPE_OTHER) {
            (holder as ListAppViewHolder).setData(listApplicationInfo[position] as DeviceApp)
        } else {
            (holder as ListPopularAppViewHolder).setData(listApplicationInfo[position] as PopularApp)
        }
    }

    /**
     * Only the runtime class decides: a list [PopularApp, DeviceApp] yields types 0 and 1.
     */
    override fun getItemViewType(position: Int): Int {
        if (listApplicationInfo[position] is PopularApp) {
            return TYPE_POPUPAR
        } else {
            return TYPE_OTHER
        }
    }

    /**
     * Callback for popular apps that are not local.
     */
    interface OnAppSelect {
        fun onAppSelect(packgeName: String)
    }
}
