/*
 * A RecyclerView adapter that draws each country as its name and flag, and reports taps through
 * OnCountrySelect. The activity may swap listCountry at any time, as long as it then calls
 * notifyDataSetChanged.
 */
package lorredor.vpn.custom

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.freevpnhotspot.maxvpn.R
import com.renveto.easyvpnfree.model.Country
import lorredor.vpn.CountryData

/**
 * The OpenVPN country list of ListCountryActivity. The activity replaces listCountry while
 * searching and then calls notifyDataSetChanged.
 */
class ListCountryAdapter(var listCountry: ArrayList<Country>?) : RecyclerView.Adapter<ListCountryAdapter.ListCountryViewHolder>() {

    /**
     * Set from outside; while it is null, taps do nothing.
     */
    var onCountrySelect: OnCountrySelect? = null


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListCountryViewHolder {
        // Inflated without attaching, since RecyclerView attaches the row itself.
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.bottom_lib_item, parent, false)
        return ListCountryViewHolder(view)
    }

    override fun getItemCount(): Int {
        // A null list counts as zero rows.
        return listCountry?.size ?: 0
    }

    override fun onBindViewHolder(holder: ListCountryViewHolder, position: Int) {
        // Indexes the current list, which has to hold as many items as getItemCount last reported.
        val country = listCountry!![position]
        holder.setData(country)
    }

    inner class ListCountryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Both views are looked up once per holder and reused on every rebind.
         */
        var tvCountryName: MenuFont
        var ivFlag: ImageView

        init {
            tvCountryName = itemView.findViewById(R.id.item)
            ivFlag = itemView.findViewById(R.id.iv_flag)
        }

        fun setData(country: Country) {
            tvCountryName.text = country.countryName
            // The flag resource id comes from CountryData, using the country code as a string.
            ivFlag.setImageResource(CountryData.getFlagId(country.countryCode.toString(), ivFlag.context))

            // Each bind replaces the click listener, so a recycled row reports its current
            // country.
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // onCountrySelect is read at tap time, so a listener set after binding still
                    // receives the tap.
                    if (onCountrySelect != null) {
                        onCountrySelect!!.onCountrySelect(country)
                    }
                }
            })
        }
    }

    interface OnCountrySelect {
        /**
         * The parameter is nullable, although this adapter always passes the bound country.
         */
        fun onCountrySelect(country: Country?)
    }
}
