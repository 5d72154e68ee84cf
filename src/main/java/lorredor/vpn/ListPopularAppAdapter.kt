/*
 * Shows a grid of square tiles for a list made only of PopularApp entries, using a single holder
 * type. Each bind sets the tile size, the click handler, the icon and the name. A local entry
 * opens its installed package through the PackageManager and gets its icon from it, while any
 * other entry passes its package name to onAppSelect and loads its image through Glide.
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
 * The list reference is fixed; itemWidth is used for both width and height of each tile.
 */
class ListPopularAppAdapter(val listApplicationInfo: List<PopularApp>, val itemWidth: Int, val packageManager: PackageManager) : RecyclerView.Adapter<ListPopularAppAdapter.ListPopularAppViewHolder>() {

    /**
     * While null, clicks on non-local entries do nothing.
     */
    var onAppSelect: OnAppSelect? = null

    override fun getItemCount(): Int {
        return listApplicationInfo.size
    }

    override fun onBindViewHolder(holder: ListPopularAppViewHolder, position: Int) {
        holder.setData(listApplicationInfo[position])
    }

    /**
     * viewType is ignored, since every row uses the same holder and layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListPopularAppViewHolder {
        return ListPopularAppViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_list_app, parent, false))
    }

    inner class ListPopularAppViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun setData(applicationInfo: PopularApp) {
            // Square tile: both sides take itemWidth.
            itemView.layoutParams.width = itemWidth
            itemView.layoutParams.height = itemWidth

            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    //Open app if app installed
                    if (applicationInfo.type == PopularApp.TYPE_LOCAL) {
                        // A null intent, when the package has no launchable activity, shows the
                        // toast instead.
                        val intent = packageManager.getLaunchIntentForPackage(applicationInfo.packageName)
                        if (intent != null) {
                            itemView.context.startActivity(intent)
                        } else {
                            Toast.makeText(itemView.context, "Sorry, can't open this app *_*", Toast.LENGTH_LONG).show()
                        }
                    } else {
                        // Non-local entries are handed to the listener by package name.
                        if (onAppSelect != null) {
                            onAppSelect?.onAppSelect(applicationInfo.packageName)
                        }
                    }

                }
            })
            // getApplicationInfo throws NameNotFoundException if the package is not installed, so
            // TYPE_LOCAL entries must be installed; other entries load their image field with
            // Glide.
            if (applicationInfo.type == PopularApp.TYPE_LOCAL) {
                val icon = packageManager.getApplicationIcon(packageManager
                    .getApplicationInfo(applicationInfo.packageName, 0))
                itemView.findViewById<ImageView>(com.renveto.easyvpnfree.R.id.iv_app_icon).setImageDrawable(icon)
            } else {
                Glide.with(itemView.context)
                    .load(applicationInfo.image)
                    .into(itemView.findViewById<ImageView>(com.renveto.easyvpnfree.R.id.iv_app_icon))
            }

            val appName = itemView.findViewById<MenuFont>(com.renveto.easyvpnfree.R.id.tv_app_name)
            appName.text = applicationInfo.name
        }

    }

    /**
     * Callback that gets the package name of a selected non-local popular app.
     */
    interface OnAppSelect {
        fun onAppSelect(packgeName: String)
    }
}
