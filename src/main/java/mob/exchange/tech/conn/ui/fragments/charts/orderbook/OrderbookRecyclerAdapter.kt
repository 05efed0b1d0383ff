package mob.exchange.tech.conn.ui.fragments.charts.orderbook

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import java.math.BigDecimal
import java.math.RoundingMode
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.network.rest.dto.ActiveOrdersResponse
import mob.exchange.tech.conn.data.network.sockets.dto.response.orderbook.AskBid
import mob.exchange.tech.conn.utils.Formatter

/**
 * The exchange screen's order book in one list: asks (best at the bottom), the last trade price
 * row in the center, then bids (best at the top). Rows holding one of the user's active orders are
 * marked. Data may arrive from any thread; it is applied on the main thread and held back while
 * the user scrolls.
 */
class OrderbookRecyclerAdapter : RecyclerView.Adapter<OrderbookRecyclerAdapter.ViewHolder>() {

    private var asks: List<AskBid> = emptyList()
    private var bids: List<AskBid> = emptyList()
    private var maxSize = 0.0
    private var myOrders: List<ActiveOrdersResponse> = emptyList()
    private var lastPrice = ""
    private var lastPriceColor = R.color.textPrimary
    private var amountAccuracy = 0
    private var priceAccuracy = 0
    private var priceAccuracyForBest = 0
    private var accuracy: Int? = null
    private var viewWidth = 0
    private var scrolling = false
    private var onItemClick: ((BigDecimal) -> Unit)? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    fun setOnItemClick(listener: (BigDecimal) -> Unit) {
        onItemClick = listener
    }

    /** Full length of a depth bar in px. */
    fun setViewWidth(width: Int) {
        viewWidth = width
    }

    /**
     * Not posted: setItems reads this flag at once, on the caller's thread.
     */
    fun setScrolling(scrolling: Boolean) {
        this.scrolling = scrolling
    }

    fun setNumbersAfterDotAmount(accuracy: Int) = onMain { amountAccuracy = accuracy; notifyDataSetChanged() }

    fun setNumbersAfterDotPrice(accuracy: Int) = onMain { priceAccuracy = accuracy; notifyDataSetChanged() }

    fun setNumbersAfterDotPriceForBest(accuracy: Int) = onMain { priceAccuracyForBest = accuracy; notifyDataSetChanged() }

    /** Digits after the point of the grouped prices. */
    fun setAccuracy(accuracy: Int) = onMain { this.accuracy = accuracy }

    fun setMyOrders(orders: List<ActiveOrdersResponse>) = onMain { myOrders = orders; notifyDataSetChanged() }

    fun setLastTradePrice(price: String, colorRes: Int) = onMain {
        lastPrice = price
        lastPriceColor = colorRes
        // The center is read when the block runs, after any setItems posted earlier.
        notifyItemChanged(getCenterPosition())
    }

    /** Position of the last price row, right below the asks. */
    fun getCenterPosition() = asks.size

    /**
     * Takes both sides, best first. Returns true when the number of asks changed, so the center
     * row moved and the list should be centered again. Nothing changes while the user scrolls.
     */
    fun setItems(askList: List<AskBid>, bidList: List<AskBid>): Boolean {
        if (scrolling) return false
        // This compares with the asks shown now. A setItems still queued is not counted.
        val moved = askList.size != asks.size
        onMain {
            // Reversed so the best ask sits right above the center row.
            asks = askList.reversed()
            bids = bidList
            // Padding rows are left out of the max, and both sides share one scale. For example,
            // sizes 1, 4 and 2 with viewWidth 400 give bars of 100, 400 and 200 px.
            maxSize = (askList + bidList).filterNot { it.isEmpty() }.maxOfOrNull { it.size } ?: 0.0
            notifyDataSetChanged()
        }
        return moved
    }

    private fun onMain(block: () -> Unit) {
        // On the main thread this runs at once, so state and notify stay in order with the
        // caller's other calls.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    /**
     * The +1 is the last price row. With no data the list holds only that row.
     */
    override fun getItemCount() = asks.size + 1 + bids.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_orderbook_row, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val context = holder.itemView.context
        val center = getCenterPosition()
        // Holders are recycled, so the early returns below must not keep an old click, bar or
        // mark.
        holder.itemView.setOnClickListener(null)
        holder.bar.layoutParams = holder.bar.layoutParams.apply { width = 0 }
        holder.mark.visibility = View.GONE
        if (position == center) {
            holder.left.text = lastPrice
            holder.left.setTextColor(ContextCompat.getColor(context, lastPriceColor))
            holder.right.text = ""
            return
        }
        val isAsk = position < center
        // The bid index skips the asks and the center row, so position center + 1 is bids[0].
        val item = if (isAsk) asks[position] else bids[position - center - 1]
        if (item.isEmpty() || (item.size == 0.0 && item.price.signum() == 0)) {
            holder.left.text = ""
            holder.right.text = ""
            return
        }
        // The best rows, next to the center, use priceAccuracyForBest, but never more digits than
        // the grouping.
        val isBest = position == center - 1 || position == center + 1
        val digits = if (isBest) priceAccuracyForBest.coerceAtMost(accuracy ?: priceAccuracy) else accuracy ?: priceAccuracy
        // Rounded HALF_EVEN. For example, at 2 digits 1.2345 shows 1.23 and 1.235 shows 1.24.
        holder.left.text = item.price.setScale(digits, RoundingMode.HALF_EVEN).toPlainString()
        holder.left.setTextColor(ContextCompat.getColor(context, if (isAsk) R.color.negative else R.color.positive))
        holder.right.text = Formatter.amountWithAccuracy(item.size, amountAccuracy)
        holder.bar.setBackgroundColor(ContextCompat.getColor(context, if (isAsk) R.color.negative_50 else R.color.positive_50))
        holder.bar.layoutParams = holder.bar.layoutParams.apply {
            width = if (maxSize <= 0.0) 0 else (viewWidth * item.size / maxSize).toInt()
        }
        if (hasMyOrder(item.price, isAsk)) holder.mark.visibility = View.VISIBLE
        holder.itemView.setOnClickListener { onItemClick?.invoke(item.price) }
    }

    /** A sell order marks the ask row its price groups into, a buy order the bid row. */
    private fun hasMyOrder(rowPrice: BigDecimal, isAsk: Boolean): Boolean {
        val digits = accuracy ?: priceAccuracy
        return myOrders.any { order ->
            val price = order.price?.toBigDecimalOrNull() ?: return@any false
            // The side is matched case-insensitively.
            order.side.equals(if (isAsk) "sell" else "buy", true) &&
                price.setScale(digits, if (isAsk) RoundingMode.UP else RoundingMode.DOWN).compareTo(rowPrice) == 0
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val bar: View = view.findViewById(R.id.orderbook_row_bar)
        val mark: View = view.findViewById(R.id.orderbook_row_mark)
        val left: TextView = view.findViewById(R.id.orderbook_row_left)
        val right: TextView = view.findViewById(R.id.orderbook_row_right)
    }
}
