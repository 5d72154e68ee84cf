/*
 * Shows a list of promoted apps in a RecyclerView and reports the tapped app's package to the
 * caller.
 */
package lorredor.vpn

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.freevpnhotspot.maxvpn.R

/**
 * One row per PromotionApp (avatar, title, description). A tap passes the app's package to
 * onPromotionAppClick.
 */
class ListPromotionAppAdapter(val listApp: MutableList<PromotionApp>, val onPromotionAppClick: OnPromotionAppClick) : RecyclerView.Adapter<ListPromotionAppAdapter.PromotionAppViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PromotionAppViewHolder {
        // attachToRoot is false because the RecyclerView attaches each row view itself.
        return PromotionAppViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_promotion_app, parent, false))
    }

    override fun getItemCount(): Int {
        return listApp.size
    }

    override fun onBindViewHolder(holder: PromotionAppViewHolder, position: Int) {
        holder.setData(listApp[position])
    }

    inner class PromotionAppViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Nullable lookups: a layout without one of these views simply skips it instead of
         * crashing.
         */
        val ivAvatar: ImageView? = itemView.findViewById(R.id.iv_promotion_avatar)
        val tvTitle: TextView? = itemView.findViewById(R.id.tv_promotion_title)
        val tvDescription: TextView? = itemView.findViewById(R.id.tv_promotion_description)

        fun setData(app: PromotionApp) {
            ivAvatar?.let {
                // Glide loads the avatar asynchronously and, when the same view is bound again,
                // replaces the earlier request, so a recycled row does not show the previous app's
                // image.
                Glide.with(itemView.context)
                        .load(app.avatar)
                        .into(it)
            }
            tvTitle?.text = app.title
            tvDescription?.text = app.description

            // A fresh listener on each bind, so a recycled row passes its current app.
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // A missing package reaches the callback as an empty string, never null.
                    onPromotionAppClick.onPromotionAppClick(app.appPackage ?: "")
                }
            })
        }
    }

    /**
     * Implemented by the caller; it receives only the package name, not the row or its position.
     */
    interface OnPromotionAppClick {
        fun onPromotionAppClick(packageName: String)
    }
}
