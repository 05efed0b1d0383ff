/*
 * Shows one row per BalanceResponse, but reads every amount by looking up the row's currency id in
 * RXCache's balance maps rather than from the response itself. Rows reuse the parent's single
 * click listener and carry the currency id as their view tag, so the listener can read it back.
 * The data list is replaced either by setData, which does not notify the view, or by
 * setFilteredData, which does. The parent's currencies list plays no part in counting or binding
 * here.
 */
package mob.exchange.tech.conn.ui.fragments.transfer.select_currency

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.data.network.rest.dto.BalanceResponse
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.extensions.gone

class BalanceCurrenciesRecyclerAdapter(onItemClick: View.OnClickListener) : CurrenciesAdapter(onItemClick){

    /**
     * The JVM name differs because the data property's own setter already compiles to setData with
     * the same parameter type, and the two would clash.
     */
    @JvmName("setDataFn") fun setData(value: List<BalanceResponse>) { data = value }
    var data: List<BalanceResponse> = ArrayList()
    var fullData: List<BalanceResponse> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context!!).inflate(R.layout.item_balance, parent, false))
    }

    /**
     * Inner so it can reach the outer adapter's onClickListener; the parent's nested ViewHolder is
     * not used here.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        init {
            itemView.setOnClickListener(onClickListener)
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        val s = data[position].currencyId
        val name = data[position].currencyName
        val fullName = Formatter.currencyFullName(s)

        view.findViewById<TextView>(R.id.balance_currency).text = name
        view.findViewById<TextView>(R.id.balance_full_name).text = Formatter.fullCurrencyName(fullName)

        // A currency missing from a cache map, or one with a null available value, is shown as the
        // string "0" passed through removeEndZeros.
        view.findViewById<TextView>(R.id.balance_avialable).text = Formatter.removeEndZeros(RXCache.balances[s]?.available?:"0")
        view.findViewById<TextView>(R.id.balance_trading).text = Formatter.removeEndZeros(RXCache.spotBalances[s]?.available?:"0")
        view.findViewById<TextView>(R.id.balance_derivatives).text = Formatter.removeEndZeros(RXCache.derivativesBalances[s]?.available?:"0")
        // The in-orders figure comes straight from RXCache and is not trimmed like the three
        // amounts above.
        view.findViewById<TextView>(R.id.balance_orders).text = RXCache.getInOrdersBalance(s)

        // The click listener reads this tag to find out which currency was tapped.
        view.tag = data[position].currencyId

        // The margin views in item_balance are hidden on every bind.
        view.findViewById<View>(R.id.tvMarginBalance).gone()
        view.findViewById<View>(R.id.tvMargin).gone()
    }

    fun setFilteredData(filtered: List<BalanceResponse>?) {
        // A null argument keeps the current rows and skips the notify, unlike the parent's
        // setFilteredCurrencies, which empties the list.
        filtered ?: return
        data = filtered
        notifyDataSetChanged()
    }

}
