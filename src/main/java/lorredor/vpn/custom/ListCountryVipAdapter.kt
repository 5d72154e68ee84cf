/*
 * Shows a list of countries, each row with a name and a flag, and reports taps through a listener.
 * The adapter inflates a row, the view holder looks up its text and image views once, and each
 * bind loads the name and flag from CountryData by country code. When a row is tapped, the adapter
 * passes that row's Country to whatever onCountryVipSelect holds at that moment.
 */
package lorredor.vpn.custom

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.anchorfree.hydrasdk.api.data.Country
import com.freevpnhotspot.maxvpn.R
import lorredor.vpn.CountryData

/**
 * The list is kept by reference, so the caller must call the RecyclerView notify methods after
 * changing it.
 */
class ListCountryVipAdapter(val listCountry: ArrayList<Country>)  : RecyclerView.Adapter<ListCountryVipAdapter.ListCountryViewHolder>() {

    /**
     * This is read at click time, not at bind time, so a listener set after the rows are drawn
     * still gets the taps.
     */
    var onCountryVipSelect: OnCountryVipSelect? = null


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListCountryViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.bottom_lib_item, parent, false)
        return ListCountryViewHolder(view)
    }

    override fun getItemCount(): Int {
        return listCountry.size
    }

    override fun onBindViewHolder(holder: ListCountryViewHolder, position: Int) {
        val country = listCountry[position]
        holder.setData(country)
    }

    inner class ListCountryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvCountryName: MenuFont
        var ivFlag: ImageView

        init {
            tvCountryName = itemView.findViewById(R.id.item)
            ivFlag = itemView.findViewById(R.id.iv_flag)
        }

        /**
         * A recycled holder gets a new click listener on every bind, so a tap always reports the
         * country now shown.
         */
        fun setData(country: Country) {
            tvCountryName.text = getCountryName(country.country)
            ivFlag.setImageResource(CountryData.getFlagId(country.country, ivFlag.context))

            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (onCountryVipSelect != null) {
                        onCountryVipSelect!!.onCountryVipSelect(country)
                    }
                }
            })
        }

        fun getCountryName(countryCode: String): String {
            return CountryData.getCountryName(countryCode, itemView.context)
        }
    }

    interface OnCountryVipSelect {
        fun onCountryVipSelect(country: Country)
    }
}
