/*
 * Fills one time-and-sales row. The price is colored by trade side, the timestamp is formatted
 * with milliseconds, price and quantity are shown as text, and the background stripe is chosen
 * from the number the adapter passes.
 */
package mob.exchange.tech.conn.ui.fragments.trades.exchange.time

import android.view.View

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.synthetic.main.item_times_and_sales.view.*

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.network.sockets.dto.response.trade.Trade
import mob.exchange.tech.conn.utils.extensions.parseDateForTimeAndSalesWithMilliseconds

class TimesAndSalesViewHolder(v: View) : RecyclerView.ViewHolder(v) {

    fun bind(item: Trade, position: Int) {
        // Only the exact lowercase strings buy and sell get a color; any other side falls back to
        // the primary text color.
        val colorRes = when (item.side) {
            "buy" -> R.color.positive
            "sell" -> R.color.negative
            else -> R.color.textPrimary
        }
        with(itemView) {
            tv_price_item_times_and_sales.setTextColor(ContextCompat.getColor(context, colorRes))
            tv_date_item_times_and_sales.text = item.timestamp.parseDateForTimeAndSalesWithMilliseconds()
            tv_price_item_times_and_sales.text = item.price
            tv_amount_item_times_and_sales.text = item.quantity

            // Even numbers get no background and odd ones the dark color. Because the adapter
            // counts from the bottom, each stripe stays with its trade as the list grows.
            background = if (position % 2 == 0) null else resources.getDrawable(R.color.backgroundDark)
        }
    }

}
