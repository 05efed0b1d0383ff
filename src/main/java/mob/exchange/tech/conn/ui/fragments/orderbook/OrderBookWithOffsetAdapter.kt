/*
 * Base RecyclerView adapter that shows asks and bids side by side, with one AskBidRow per row.
 * submitItems pairs the two lists by index and hands the rows to an AsyncListDiffer, which
 * computes the diff in the background and dispatches the changes to this adapter. items and
 * getItemCount read the differ's current list. Subclasses provide the view holders and get two
 * precomputed pixel measures: half the screen width for progress bars, and the width of one digit.
 */
package mob.exchange.tech.conn.ui.fragments.orderbook

import android.content.Context
import android.graphics.Paint
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.utils.extensions.dip

abstract class OrderBookWithOffsetAdapter<T : RecyclerView.ViewHolder>(context: Context) :
    RecyclerView.Adapter<T>() {

    companion object {
        private val emptyItem = AskBidUIWithOffset(
            size = "--",
            sizeLeftOffset = 0,
            sizeRightOffset = 0,
            price = "--",
            priceLeftOffset = 0,
            priceRightOffset = 0,
            percent = 0.0
        )
    }

    /**
     * For example, a 1080-pixel-wide screen where 4.dip() is 12 gives (1080 - 12) / 2 = 534.
     */
    protected val progressFullWidth: Int =
        (context.resources.displayMetrics.widthPixels - 4.dip()) / 2
    protected val oneDigitOffset: Int

    init {
        val paint = Paint().apply {
            typeface = ResourcesCompat.getFont(context, R.font.roboto_mono_regular)
            textSize = 14.dip().toFloat()
        }
        // Measures "0" in the roboto mono font at the row text size, giving a per-digit width in
        // pixels.
        oneDigitOffset = paint.measureText("0").toInt()
    }

    data class AskBidRow(
        var ask: AskBidUIWithOffset = emptyItem,
        var bid: AskBidUIWithOffset = emptyItem,
    )

    /**
     * Every row counts as the same item, so DiffUtil reports no moves and decides redraws only
     * through areContentsTheSame.
     */
    private val diffCallback = object : DiffUtil.ItemCallback<AskBidRow>() {
        override fun areItemsTheSame(
            oldItem: AskBidRow,
            newItem: AskBidRow,
        ): Boolean = true

        /**
         * A row is rebound only when one of these compared fields differs.
         */
        override fun areContentsTheSame(oldItem: AskBidRow, newItem: AskBidRow): Boolean {
            return (oldItem.ask.price == newItem.ask.price &&
                    oldItem.bid.price == newItem.bid.price &&
                    oldItem.ask.size == newItem.ask.size &&
                    oldItem.bid.size == newItem.bid.size &&
                    oldItem.ask.sizeLeftOffset == newItem.ask.sizeLeftOffset &&
                    oldItem.bid.sizeRightOffset == newItem.bid.sizeRightOffset &&
                    oldItem.ask.percent == newItem.ask.percent &&
                    oldItem.bid.percent == newItem.bid.percent)
        }
    }
    private val differ = AsyncListDiffer(this, diffCallback)

    /**
     * Reflects the last list the differ has finished applying, not one still being diffed.
     */
    protected val items get() = differ.currentList

    override fun getItemCount() = items.size

    // Pairs asks and bids row by row; the shorter side is padded with placeholder items.
    fun submitItems(
        askItems: List<AskBidUIWithOffset>,
        bidItems: List<AskBidUIWithOffset>
    ) {
        val mergedList = mutableListOf<AskBidRow>()

        // For example, 3 asks and 1 bid give row 0 as ask0/bid0, and rows 1 and 2 as ask1 and ask2
        // with the "--" bid placeholder.
        if (askItems.size >= bidItems.size) {
            bidItems.forEachIndexed { i, item ->
                mergedList += AskBidRow(
                    ask = askItems[i],
                    bid = item
                )
            }
            for (i in bidItems.size until askItems.size) {
                mergedList += AskBidRow(ask = askItems[i])
            }
        } else {
            askItems.forEachIndexed { i, item ->
                mergedList += AskBidRow(
                    ask = item,
                    bid = bidItems[i]
                )
            }
            for (i in askItems.size until bidItems.size) {
                mergedList += AskBidRow(bid = bidItems[i])
            }
        }

        // If a newer list is submitted before this diff finishes, AsyncListDiffer discards this
        // one.
        differ.submitList(mergedList)
    }
}
