/*
 * Binds order book rows into OrderBookExchangeViewHolder rows for the exchange screen. Each holder
 * is built with the inflated row layout, the base adapter's progressFullWidth and oneDigitOffset,
 * and the click listener passed to this adapter.
 */
package mob.exchange.tech.conn.ui.fragments.trades.margin.orderbook

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.ui.fragments.orderbook.OrderBookWithOffsetAdapter

class OrderBookExchangeAdapter(
    context: Context,
    private val priceClickListener: OrderBookPriceClickListener
) : OrderBookWithOffsetAdapter<OrderBookExchangeViewHolder>(context) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = OrderBookExchangeViewHolder(
        view = LayoutInflater.from(parent.context).inflate(
            R.layout.item_ask_bid_exchange,
            parent,
            false
        ),
        progressFullWidth = progressFullWidth,
        oneDigitOffset = oneDigitOffset,
        priceClickListener = priceClickListener
    )

    /**
     * Each row binds the entry the base adapter stores in items at the same position.
     */
    override fun onBindViewHolder(holder: OrderBookExchangeViewHolder, position: Int) {
        holder.bind(items[position])
    }
}
