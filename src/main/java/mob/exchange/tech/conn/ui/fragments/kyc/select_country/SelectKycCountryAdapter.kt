/*
 * Shows a tappable list of countries that the user can search, and passes the chosen country to
 * the `onSelect` callback. The adapter keeps two lists. `setCountries` replaces both of them.
 * `setFilter` rebuilds the displayed list from the full one. Item count, binding and clicks all
 * read the displayed list. The `showNumber` flag is fixed when the adapter is built and goes to
 * every view holder, which uses it to hide the phone code.
 */
package mob.exchange.tech.conn.ui.fragments.kyc.select_country

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.domain.models.kyc.IsoCountry
import mob.exchange.tech.conn.utils.extensions.gone

class SelectKycCountryAdapter(
    private val showNumber: Boolean,
    val onSelect: (IsoCountry) -> Unit
) : RecyclerView.Adapter<SelectKycCountryAdapter.IsoCountryViewHolder>() {
    /**
     * Full list from the last `setCountries` call. Every filter starts from this list, so
     * filtering again with new text never narrows an earlier result.
     */
    private val isoCountries = arrayListOf<IsoCountry>()
    /**
     * The list on screen. Positions in `onBindViewHolder`, `getItemCount` and click handling all
     * index into this list, not into `isoCountries`.
     */
    private val isoFiltered = arrayListOf<IsoCountry>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IsoCountryViewHolder {
        val isoCountryViewHolder = IsoCountryViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_kyc_country, parent, false)
        , showNumber)
        isoCountryViewHolder.itemView.setOnClickListener {
            // The position is read when the click happens, not when the holder is created. Because
            // of this, a holder that is reused after a filter change reports the country it
            // currently shows.
            onSelect(isoFiltered[isoCountryViewHolder.adapterPosition])
        }
        return isoCountryViewHolder
    }

    override fun getItemCount(): Int {
        return isoFiltered.size
    }

    fun setCountries(isoCountries: List<IsoCountry>) {
        this.isoCountries.clear()
        this.isoCountries.addAll(isoCountries)
        this.isoFiltered.clear()
        this.isoFiltered.addAll(isoCountries)
        notifyDataSetChanged()
    }

    fun setFilter(text: String) {
        val filtered = this.isoCountries.filter {
            // Matching is a case-insensitive substring test on four fields. For example, "de"
            // matches a `codeV2` of "DE" and also any country name containing "de". Empty text
            // matches every entry, which restores the full list.
            it.codeV2.contains(text, true) ||
                    it.codeV3.contains(text, true) ||
                    it.country.contains(text, true) ||
                    it.phoneNumber.contains(text, true)
        }
        isoFiltered.clear()
        isoFiltered.addAll(filtered)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: IsoCountryViewHolder, position: Int) {
        holder.bind(isoFiltered[position])
    }

    class IsoCountryViewHolder(
        view: View,
        private val showNumber: Boolean,
        private val shortName: TextView = view.findViewById(R.id.tvShortName),
        private val fullName: TextView = view.findViewById(R.id.tvFullName),
        private val phoneCode: TextView = view.findViewById(R.id.tvPhoneCode)
        ) : RecyclerView.ViewHolder(view) {

            fun bind(isoCountry: IsoCountry) {
                shortName.text = isoCountry.codeV2
                fullName.text = isoCountry.country
                phoneCode.text = isoCountry.phoneNumber
                // `showNumber` is the same for every holder of an adapter, so the phone code is
                // only ever hidden and never shown again.
                if (!showNumber) {
                    phoneCode.gone()
                }
            }

    }

}
