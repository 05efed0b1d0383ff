package mob.exchange.tech.conn.ui.fragments.charts.orderbook

import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.network.sockets.dto.response.orderbook.AskBid
import mob.exchange.tech.conn.utils.Formatter

/**
 * One side of the detail order book: bids show amount | price with the depth bar growing from the
 * right, asks show price | amount with the bar growing from the left. Data may arrive from any
 * thread; it is applied on the main thread, and dropped while canUpdate is false (list or chart
 * moving). Zero-filled padding rows are shown blank.
 */
class AskBidRecyclerAdapter(private val type: Type) : RecyclerView.Adapter<AskBidRecyclerAdapter.ViewHolder>() {

    enum class Type { ASK, BID }

    /**
     * This is checked when data arrives and again when it is applied, because it may turn false in
     * between.
     */
    var canUpdate = true
    /** Width of the list in px, the full length of a depth bar. */
    var cachedWidth = 0

    private var symbol = ""
    private var items: List<AskBid> = emptyList()
    private var best: AskBid? = null
    private var maxSize = 0.0
    private var amountAccuracy = 0
    private var amountAccuracyFirst = 0
    private var priceAccuracyFirst = 0
    private var accuracy = 0
    private val mainHandler = Handler(Looper.getMainLooper())

    fun setSymbol(symbol: String) {
        this.symbol = symbol
    }

    fun setNumbersAfterDotAmount(accuracy: Int) {
        amountAccuracy = accuracy
    }

    fun setNumbersAfterDotAmountForFirstItem(accuracy: Int) {
        amountAccuracyFirst = accuracy
    }

    fun setNumbersAfterDotPriceForFirstItem(accuracy: Int) {
        priceAccuracyFirst = accuracy
    }

    /** Digits after the point of the grouped prices. */
    fun setAccuracy(accuracy: Int) {
        this.accuracy = accuracy
    }

    /** The best order, when given, is shown in the first row with the first-item precision. */
    fun setOrdersData(list: List<AskBid>, bestOrder: AskBid?) {
        if (!canUpdate) return
        // The update is always posted, even from the main thread, so the list and notify change
        // together on a later loop turn.
        mainHandler.post {
            if (!canUpdate) return@post
            items = list
            best = bestOrder
            // Bar widths are relative to the largest size in list; the best order is not counted.
            // For example, sizes 2 and 5 with cachedWidth 300 give bars of 120 and 300 px.
            maxSize = list.maxOfOrNull { it.size } ?: 0.0
            notifyDataSetChanged()
        }
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_orderbook_row, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // When best is given it replaces row 0, so items[0] is never shown.
        val first = position == 0 && best != null
        val item = if (first) best!! else items[position]
        // A row with zero size and zero price is padding. It shows no text and no bar.
        val blank = item.isEmpty() || (item.size == 0.0 && item.price.signum() == 0)
        val price = if (blank) "" else Formatter.amountWithAccuracy(item.price.toDouble(), if (first) priceAccuracyFirst else accuracy)
        val amount = if (blank) "" else Formatter.amountWithAccuracy(item.size, if (first) amountAccuracyFirst else amountAccuracy)
        val context = holder.itemView.context
        val color = ContextCompat.getColor(context, if (type == Type.ASK) R.color.negative else R.color.positive)
        val barColor = ContextCompat.getColor(context, if (type == Type.ASK) R.color.negative_50 else R.color.positive_50)
        with(holder) {
            if (type == Type.ASK) {
                left.text = price
                // Each adapter has one type, so a recycled holder never needs the other text
                // view's colour reset.
                left.setTextColor(color)
                right.text = amount
            } else {
                left.text = amount
                right.text = price
                right.setTextColor(color)
            }
            bar.setBackgroundColor(barColor)
            bar.layoutParams = (bar.layoutParams as FrameLayout.LayoutParams).apply {
                // maxSize of 0 or less avoids dividing by zero. A cachedWidth still at 0 gives
                // zero-width bars.
                width = if (blank || maxSize <= 0.0) 0 else (cachedWidth * item.size / maxSize).toInt()
                gravity = if (type == Type.ASK) Gravity.START else Gravity.END
            }
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val bar: View = view.findViewById(R.id.orderbook_row_bar)
        val left: TextView = view.findViewById(R.id.orderbook_row_left)
        val right: TextView = view.findViewById(R.id.orderbook_row_right)
    }
}
