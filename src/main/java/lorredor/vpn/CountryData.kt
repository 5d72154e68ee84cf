/*
 * Turns a Hydra location code into a display name and a flag drawable by looking up resources
 * named after the code.
 */
package lorredor.vpn

import android.content.Context

import com.freevpnhotspot.maxvpn.R
import com.renveto.easyvpnfree.model.Country

import java.util.Locale

/**
 * A Hydra location as MainActivity uses it: the lower-case country code Hydra connects to, the
 * name shown in tv_ip_info, and the OpenVPN country it stands for (null for a location picked
 * from the VIP list or chosen at random).
 */
class CountryData(val code: String, context: Context) {
    /**
     * Resolved once, when the object is built, with the context passed in.
     */
    val name: String = getCountryName(code, context)
    /**
     * Left null here; the caller sets it after construction.
     */
    var ovpnCountry: Country? = null

    companion object {
        /**
         * The country-name string named by the code ("no" is no_norway), as the VIP list shows it.
         * A code with no such string ("in" can't be a resource name) gets the system's name for the
         * country.
         */
        fun getCountryName(countryCode: String, context: Context): String {
            if (countryCode.equals("no", ignoreCase = true)) {
                return context.getString(R.string.no_norway)
            }
            // Example: "JP" becomes "jp" and resolves R.string.jp; getIdentifier returns 0 when no
            // such string exists.
            val id = context.resources.getIdentifier(countryCode.lowercase(Locale.getDefault()), "string", context.packageName)
            if (id == 0) {
                // A code such as "JP" with no string resource still gets a name, in the device's
                // language.
                return Locale("", countryCode).displayCountry
            }
            return context.getString(id)
        }

        /** The flag drawable named by the code; the one for "do" is named "dom". */
        fun getFlagId(countryCode: String, context: Context): Int {
            var flagName = countryCode.lowercase(Locale.getDefault())
            if (flagName == "do") {
                flagName = "dom"
            }
            // Returns 0 when no drawable has that name, which callers must handle.
            return context.resources.getIdentifier(flagName, "drawable", context.packageName)
        }
    }
}
