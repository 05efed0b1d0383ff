package mob.exchange.tech.conn.ui.fragments.charts.orderbook

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.ui.fragments.orderbook.OrderBookWithOffsetAdapter
import mob.exchange.tech.conn.utils.extensions.dip

/**
 * Holds the views of one order book row, with the bid on one side and the ask on the other.
 */
class OrderBookChartsViewHolder(
    view: View,
    private val progressFullWidth: Int,
    private val oneDigitOffset: Int,
    private val bidProgress: View = view.findViewById(R.id.progress_bid),
    private val bidSize: TextView = view.findViewById(R.id.tv_bid_size),
    private val bidPrice: TextView = view.findViewById(R.id.tv_bid_price),
    private val askProgress: View = view.findViewById(R.id.progress_ask),
    private val askSize: TextView = view.findViewById(R.id.tv_ask_size),
    private val askPrice: TextView = view.findViewById(R.id.tv_ask_price),
) : RecyclerView.ViewHolder(view) {

    /**
     * Handles both sides the same way: the progress bar width is progressFullWidth scaled by
     * percent, and the size text is padded by its digit offset.
     */
    fun bind(askBidRow: OrderBookWithOffsetAdapter.AskBidRow) {
        askBidRow.bid.let { row ->
            bidProgress.layoutParams.apply {
                // Truncates toward zero; for example, progressFullWidth 400 and percent 0.25 give
                // 100, while percent 0 collapses the bar.
                width = (progressFullWidth * row.percent).toInt()
                // Reassigning layoutParams makes the view lay out again with the new width;
                // changing the fields alone would not.
                bidProgress.layoutParams = this
            }
            bidSize.text = row.size
            // Pads the bid size on the left by 8.dip plus sizeLeftOffset times oneDigitOffset; for
            // example, offset 2 with oneDigitOffset 10 adds 20 to 8.dip.
            bidSize.setPadding(8.dip + row.sizeLeftOffset * oneDigitOffset, 0, 0, 0)
            bidPrice.text = row.price
        }

        askBidRow.ask.let { row ->
            askProgress.layoutParams.apply {
                width = (progressFullWidth * row.percent).toInt()
                askProgress.layoutParams = this
            }
            askSize.text = row.size
            // The ask side pads on the right using sizeRightOffset, mirroring the bid side's left
            // padding.
            askSize.setPadding(0, 0, row.sizeRightOffset * oneDigitOffset + 8.dip, 0)
            askPrice.text = row.price
        }
    }
}
