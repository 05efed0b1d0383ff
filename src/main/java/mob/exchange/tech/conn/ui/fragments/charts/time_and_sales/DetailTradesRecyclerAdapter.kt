/*
 * Binds trades to rows that show time, amount and price, and colours the price by trade side. The
 * data list is public and mutable. The owning fragment edits it directly and then calls
 * notifyDataSetChanged, so the adapter keeps no copy of its own and its row count always matches
 * the list size.
 */
package mob.exchange.tech.conn.ui.fragments.charts.time_and_sales

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.network.sockets.dto.response.trade.Trade
import mob.exchange.tech.conn.utils.extensions.parseDateForTimeAndSalesWithMilliseconds

class DetailTradesRecyclerAdapter : RecyclerView.Adapter<DetailTradesRecyclerAdapter.ViewHolder>() {

    // Placeholder rows shown until real trades arrive
    var data = MutableList(12) { Trade(-1, -1, "", "", "") }
    lateinit var symbol: String

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflately = LayoutInflater.from(parent.context!!).inflate(R.layout.item_market_trades, parent, false)
        return ViewHolder(inflately)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val trade = data[position]
        // A "buy" side gets the positive colour and a "sell" side the negative one; any other
        // value, including an empty side, falls back to textAdditional.
        val color = when (trade.side) {
            "buy" -> R.color.positive
            "sell" -> R.color.negative
            else -> R.color.textAdditional
        }
        holder.itemView.apply {
            findViewById<TextView>(R.id.active_order_time).text = trade.timestamp.parseDateForTimeAndSalesWithMilliseconds()
            // An empty quantity or price is shown as "-" rather than a blank cell.
            findViewById<TextView>(R.id.active_order_amount).text = if (trade.quantity.isEmpty()) "-" else trade.quantity
            findViewById<TextView>(R.id.active_order_price).text = if (trade.price.isEmpty()) "-" else trade.price
            findViewById<TextView>(R.id.active_order_price).setTextColor(resources.getColor(color))
        }
    }

    /**
     * The holder keeps no cached views, so each bind looks up its TextViews again.
     */
    inner class ViewHolder(inflately: View) : RecyclerView.ViewHolder(inflately)

}
