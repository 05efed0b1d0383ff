/*
 * Binds one order book row that holds a bid on one side and an ask on the other. Each side gets a
 * depth bar whose width is a fraction of progressFullWidth, size and price text, and padding in
 * multiples of oneDigitOffset. Taps on either side's bar container send that side's price to the
 * listener.
 */
package mob.exchange.tech.conn.ui.fragments.trades.margin.orderbook

import android.view.View
import android.widget.TextView

import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.RecyclerView

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.ui.fragments.orderbook.OrderBookWithOffsetAdapter
import mob.exchange.tech.conn.utils.extensions.dip

class OrderBookExchangeViewHolder(
    view: View,
    private val progressFullWidth: Int,
    private val oneDigitOffset: Int,
    private val priceClickListener: OrderBookPriceClickListener,
    private val bidProgressContainer: View = view.findViewById(R.id.progressBidFullWeight),
    private val bidProgress: View = view.findViewById(R.id.progressBid),
    private val bidSize: TextView = view.findViewById(R.id.tvBidSize),
    private val bidPrice: TextView = view.findViewById(R.id.tvBidPrice),
    private val askProgressContainer: View = view.findViewById(R.id.progressAskFullWeight),
    private val askProgress: View = view.findViewById(R.id.progressAsk),
    private val askSize: TextView = view.findViewById(R.id.tvAskSize),
    private val askPrice: TextView = view.findViewById(R.id.tvAskPrice)
) : RecyclerView.ViewHolder(view) {

    /**
     * Click listeners are set again on every bind, so a recycled holder reports the prices of the
     * row it now shows.
     */
    fun bind(askBidRow: OrderBookWithOffsetAdapter.AskBidRow) {
        val bid = askBidRow.bid
        bidProgress.updateLayoutParams {
            // Bar width is the full width scaled by percent, e.g. 200 px × 0.25 = 50 px.
            width = (progressFullWidth * bid.percent).toInt()
        }
        // Left padding is 8 dp plus offset digits times oneDigitOffset, e.g. offset 2 with 10 px
        // per digit gives 8 dp + 20 px.
        bidSize.setPadding(8.dip() + bid.sizeLeftOffset * oneDigitOffset, 0, 0, 0)
        bidSize.text = bid.size
        bidPrice.text = bid.price


        val ask = askBidRow.ask
        askProgress.updateLayoutParams { width = (progressFullWidth * ask.percent).toInt() }
        // The ask size is padded on the right side, while the bid size is padded on the left.
        askSize.setPadding(0, 0, 8.dip() + ask.sizeRightOffset * oneDigitOffset, 0)
        askSize.text = ask.size
        askPrice.setPadding(ask.priceLeftOffset * oneDigitOffset, 0, 0, 0)
        askPrice.text = ask.price

        bidProgressContainer.setOnClickListener {
            priceClickListener.onPriceClicked(bid.price)
        }
        askProgressContainer.setOnClickListener {
            priceClickListener.onPriceClicked(ask.price)
        }
    }

}
