/*
 * Lists CurrencyResponse rows, each showing a short name and a formatted full name. Every row gets
 * one shared click listener when it is created, and its view tag is set to the currency id when it
 * is bound. The adapter keeps its own mutable list and refills it in place, so it holds a copy of
 * whatever is passed to it rather than the caller's list. It is open so subclasses can replace the
 * layout, the count and the binding while keeping the listener.
 */
package mob.exchange.tech.conn.ui.fragments.transfer.select_currency

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.network.rest.dto.CurrencyResponse
import mob.exchange.tech.conn.utils.Formatter

open class CurrenciesAdapter(var onClickListener: View.OnClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Starts non-null; if it is set to null, the count becomes 0 and refilling does nothing.
     */
    var currencies: MutableList<CurrencyResponse>? = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_currency, parent, false), onClickListener)
    }

    class ViewHolder(view: View, listener: View.OnClickListener) : RecyclerView.ViewHolder(view){
        init {
            view.setOnClickListener(listener)
        }
    }

    override fun getItemCount(): Int {
        return currencies?.size ?: 0
    }

    /**
     * Clears first, so a null argument still empties the list, and the view is told about that
     * clearing.
     */
    fun setFilteredCurrencies(filtered: List<CurrencyResponse>?) {
        currencies?.clear()
        filtered?.let { currencies?.addAll(it) }
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        // A null list binds nothing and leaves the row as it was.
        currencies?.get(position)?.let { current ->
            view.tag = current.id
            view.findViewById<TextView>(R.id.tvCurrencyName).text = current.shortName
            view.findViewById<TextView>(R.id.tvCurrencyFullName).text = Formatter.fullCurrencyName(current.fullName)
        }
    }

}
