/*
 * Creates row holders from item_ask_bid_charts and gives each one the progressFullWidth and
 * oneDigitOffset inherited from OrderBookWithOffsetAdapter. Binding casts every item to AskBidRow,
 * so any other item type in items throws ClassCastException.
 */
package mob.exchange.tech.conn.ui.fragments.charts.orderbook

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.ui.fragments.orderbook.OrderBookWithOffsetAdapter

class OrderBookChartsAdapter(context: Context) :
    OrderBookWithOffsetAdapter<OrderBookChartsViewHolder>(context) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderBookChartsViewHolder {
        val layout = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_ask_bid_charts, parent, false)
        return OrderBookChartsViewHolder(layout, progressFullWidth, oneDigitOffset)
    }

    override fun onBindViewHolder(holder: OrderBookChartsViewHolder, position: Int) {
        val askBidRow = items[position] as OrderBookWithOffsetAdapter.AskBidRow
        holder.bind(askBidRow)
    }
}
