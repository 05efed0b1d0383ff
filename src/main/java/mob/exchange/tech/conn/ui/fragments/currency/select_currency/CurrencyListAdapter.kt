/*
 * Shows currencies in a RecyclerView by short name and formatted full name, from a list the
 * adapter owns and refills through setCurrencies. Each holder gets the click listener when created
 * and remembers the currency it last bound. A click therefore reports the currency the row shows
 * at that moment.
 */
package mob.exchange.tech.conn.ui.fragments.currency.select_currency

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.network.rest.dto.CurrencyResponse
import mob.exchange.tech.conn.utils.Formatter

/**
 * Holders copy this value when created. Reassigning it later only reaches holders created after
 * the change.
 */
open class CurrencyListAdapter(
    var onClickListener: (CurrencyResponse) -> Unit
) : RecyclerView.Adapter<CurrencyListAdapter.CurrencyListViewHolder>() {

    /**
     * setCurrencies copies into this list, so later changes to the caller's list do not alter the
     * rows.
     */
    private val currencies: MutableList<CurrencyResponse> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CurrencyListViewHolder {
        val inflater = LayoutInflater
            .from(parent.context)
        val view = inflater.inflate(R.layout.item_currency, parent, false)
        return CurrencyListViewHolder(view, onClickListener)
    }

    override fun getItemCount(): Int {
        return currencies.size
    }

    override fun onBindViewHolder(holder: CurrencyListViewHolder, position: Int) {
        holder.bind(currencies[position])
    }

    /**
     * A null list still clears the rows, and the view is told about that clearing.
     */
    fun setCurrencies(newCurrencies: List<CurrencyResponse>?) {
        currencies.clear()
        newCurrencies?.let { currencies.addAll(it) }
        // Every row is redrawn, because no diff between the old and new lists is computed.
        notifyDataSetChanged()
    }

    class CurrencyListViewHolder (
        view: View,
        private val listener: (CurrencyResponse) -> Unit,
        private val name: TextView = view.findViewById(R.id.tvCurrencyName),
        private val fullName: TextView = view.findViewById(R.id.tvCurrencyFullName),
    ): RecyclerView.ViewHolder(view) {

        /**
         * This stays null until the first bind, and clicks before then do nothing.
         */
        private var itemCurrency: CurrencyResponse? = null

        /**
         * The listener is set once per holder, and bind only swaps which currency it reports.
         */
        init {
            view.setOnClickListener {
                itemCurrency?.let {
                    listener.invoke(it)
                }
            }
        }

        fun bind(currency: CurrencyResponse) {
            itemCurrency = currency
            name.text = currency.shortName
            fullName.text = Formatter.fullCurrencyName(currency.fullName)
        }
    }
}
