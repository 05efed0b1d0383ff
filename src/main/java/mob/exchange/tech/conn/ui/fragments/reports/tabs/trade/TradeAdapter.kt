/*
 * Shows trade reports in a RecyclerView, where each row is a trade and the final row may instead
 * be a loading spinner or a retry button. New lists go through setTrades into an AsyncListDiffer,
 * which compares them off the main thread using the item callback. The differ then reports
 * inserts, removals, moves and changes through the update callback as range notifications. The
 * kind of the final row comes from the last element's isProgress and isError flags. Trade rows
 * show or hide profit and loss by tradeType, which setTrades assigns before submitting the list,
 * and taps are forwarded to the listener properties.
 */
package mob.exchange.tech.conn.ui.fragments.reports.tabs.trade

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.AsyncDifferConfig
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListUpdateCallback
import androidx.recyclerview.widget.RecyclerView
import java.math.BigDecimal
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.network.sockets.dto.response.order.Order
import mob.exchange.tech.conn.ui.fragments.reports.filter.FilterData
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.extensions.color
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.visible

class TradeAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Each JvmName setter pairs with the property below it and only assigns it; the JvmName keeps
     * it from clashing with the setter Kotlin generates for that property.
     */
    @JvmName("setOnInsertToTopFn") fun setOnInsertToTop(value: (() -> Unit)?) { onInsertToTop = value }
    /**
     * Runs before an insertion at position 0 is notified, so a caller can react to rows appearing
     * at the top.
     */
    var onInsertToTop: (() -> Unit)? = null
    @JvmName("setClickListenerFn") fun setClickListener(value: ((TradeReport) -> Unit)?) { clickListener = value }
    /**
     * Receives the trade bound to a tapped row; while it is null, taps do nothing.
     */
    var clickListener: ((TradeReport) -> Unit)? = null
    @JvmName("setOnRefreshFn") fun setOnRefresh(value: (() -> Unit)?) { onRefresh = value }
    /**
     * Invoked by the retry button in the error row.
     */
    var onRefresh: (() -> Unit)? = null

    /**
     * Items match by id alone, while contents compare every listed field, so a change in price or
     * in the isProgress flag rebinds the row instead of treating it as a new item.
     */
    private val diffCallback = object : DiffUtil.ItemCallback<TradeReport>() {
        override fun areItemsTheSame(oldItem: TradeReport, newItem: TradeReport): Boolean =
            oldItem.id == newItem.id

        override fun areContentsTheSame(oldItem: TradeReport, newItem: TradeReport): Boolean =
            oldItem.id == newItem.id
                    && oldItem.orderId == newItem.orderId
                    && oldItem.clientOrderId == newItem.clientOrderId
                    && oldItem.symbol == newItem.symbol
                    && oldItem.baseCurrency == newItem.baseCurrency
                    && oldItem.quoteCurrency == newItem.quoteCurrency
                    && oldItem.price == newItem.price
                    && oldItem.volume == newItem.volume
                    && oldItem.side == newItem.side
                    && oldItem.fee == newItem.fee
                    && oldItem.pnl == newItem.pnl
                    && oldItem.timestamp == newItem.timestamp
                    && oldItem.date == newItem.date
                    && oldItem.isMargin == newItem.isMargin
                    && oldItem.isProgress == newItem.isProgress
                    && oldItem.isError == newItem.isError
    }

    /**
     * Forwards the differ's computed changes to the adapter's notify methods, so these are the
     * only path by which list changes reach the RecyclerView.
     */
    private val listUpdateCallback = object : ListUpdateCallback {
        override fun onInserted(position: Int, count: Int) {
            // Going from [A,B] to [C,A,B] yields onInserted(0,1) and fires the callback, while
            // appending to [A,B,C] inserts at position 2 and does not.
            if (position == 0) {
                onInsertToTop?.invoke()
            }
            notifyItemRangeInserted(position, count)
        }

        override fun onRemoved(position: Int, count: Int) {
            notifyItemRangeRemoved(position, count)
        }

        override fun onMoved(fromPosition: Int, toPosition: Int) {
            notifyItemMoved(fromPosition, toPosition)
        }

        override fun onChanged(position: Int, count: Int, payload: Any?) {
            notifyItemRangeChanged(position, count, payload)
        }
    }

    /**
     * currentList is the list last applied after diffing, which can lag behind the list most
     * recently passed to submitList because diffing runs asynchronously.
     */
    private val differ = AsyncListDiffer(listUpdateCallback, AsyncDifferConfig.Builder(diffCallback).build())
    /**
     * All reads go through the differ, so counts and binds match what has already been announced
     * to the RecyclerView.
     */
    private val trades: List<TradeReport>
        get() = differ.currentList

    /**
     * viewType comes from getItemViewType, and any value other than the three constants throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            ITEM_TYPE -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_trades_rd, parent, false)
                TradeViewHolder(view)
            }
            PROGRESS_TYPE -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_progress, parent, false)
                ProgressViewHolder(view)
            }
            REFRESH_TYPE -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_refresh, parent, false)
                RefreshViewHolder(view)
            }
            else -> throw Exception("Unsupported ViewHolder")
        }
    }

    /**
     * Only the last position can be a special row, and isProgress wins when both flags are set.
     * With three items where the third has isError, position 2 is REFRESH_TYPE and positions 0 and
     * 1 are ITEM_TYPE.
     */
    override fun getItemViewType(position: Int) = when {
        (position == itemCount - 1) && (trades.last().isProgress) -> PROGRESS_TYPE
        (position == itemCount - 1) && (trades.last().isError) -> REFRESH_TYPE
        else -> ITEM_TYPE
    }

    /**
     * Progress and refresh rows carry no data, so only trade rows are bound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is TradeViewHolder -> holder.bind(trades[position])
        }
    }

    override fun getItemCount(): Int = trades.size

    @JvmName("setTradeTypeFn") fun setTradeType(value: FilterData.Trades) { tradeType = value }
    /**
     * Read at bind time, so changing it alone does not redraw rows already on screen.
     */
    var tradeType: FilterData.Trades = FilterData.Trades.SPOT

    /**
     * The type defaults to SPOT when omitted, so callers showing other trade types must pass it on
     * every call. Rows whose contents did not change are not rebound, so they keep the PnL
     * visibility from their earlier bind.
     */
    fun setTrades(trades: List<TradeReport>, trade: FilterData.Trades = FilterData.Trades.SPOT) {
        this.tradeType = trade
        differ.submitList(trades)
    }

    private inner class TradeViewHolder(
        view: View,
        private val tvDate: TextView = view.findViewById(R.id.tvDate),
        private val tvSymbol: TextView = view.findViewById(R.id.tvSymbol),
        private val tvPrice: TextView = view.findViewById(R.id.tvPrice),
        private val tvPriceCurrency: TextView = view.findViewById(R.id.tvPriceCurrency),
        private val tvVolume: TextView = view.findViewById(R.id.tvVolume),
        private val tvVolumeCurrency: TextView = view.findViewById(R.id.tvVolumeCurrency),
        private val tvPnl: TextView = view.findViewById(R.id.tvPnl),
        private val tvPnlDescription: TextView = view.findViewById(R.id.tvPnlDescription),
    ) : RecyclerView.ViewHolder(view) {

        /**
         * Holds the trade last bound to this reused holder, so the click listener set once in init
         * reports the current row's data.
         */
        private var trade: TradeReport? = null

        init {
            itemView.setOnClickListener {
                trade?.let { clickListener?.invoke(it) }
            }
        }

        fun bind(trade: TradeReport) {
            this.trade = trade
            // The quote currency passes through Formatter.removePerp both here and in the price
            // currency label.
            tvSymbol.text = "${trade.baseCurrency}/${Formatter.removePerp(trade.quoteCurrency)}"

            tvPrice.text = trade.price
            // A buy shows the price in the positive color and a sell in the negative color; any
            // other side also uses positive.
            val color = when (trade.side) {
                Order.Side.BUY -> itemView.context.color(R.color.positive)
                Order.Side.SELL -> itemView.context.color(R.color.negative)
                else -> itemView.context.color(R.color.positive)
            }
            tvPrice.setTextColor(color)
            tvPriceCurrency.setTextColor(color)
            tvPriceCurrency.text = Formatter.removePerp(trade.quoteCurrency)

            tvVolume.text = trade.volume
            tvVolumeCurrency.text = trade.baseCurrency

            tvDate.text = trade.date
            // Both branches set visibility because holders are reused, so a PnL shown for one
            // trade type must be hidden again for SPOT.
            when (tradeType) {
                FilterData.Trades.SPOT -> {
                    tvPnl.gone()
                    tvPnlDescription.gone()
                }
                else -> {
                    // The PnL text must parse as a decimal number, or BigDecimal throws.
                    // stripTrailingZeros removes trailing zeros, e.g. "12.500" shows as "12.5".
                    // toPlainString() keeps whole values without E-notation, e.g. "100"
                    // stays "100".
                    tvPnl.text = BigDecimal(trade.pnl).stripTrailingZeros().toPlainString()
                    tvPnl.visible()
                    tvPnlDescription.visible()
                }
            }
        }

    }

    /**
     * The retry listener is attached once at creation and calls whatever onRefresh holds at the
     * moment of the tap.
     */
    private inner class RefreshViewHolder(view: View,
                                          private val btnRetry: TextView = view.findViewById(R.id.btnRetry)
    ) : RecyclerView.ViewHolder(view) {

        init {
            btnRetry.setOnClickListener{
                onRefresh?.invoke()
            }
        }
    }

    /**
     * Holds no state or behavior; it only displays the item_progress layout.
     */
    private class ProgressViewHolder(view: View) : RecyclerView.ViewHolder(view)

    companion object {
        /**
         * View type ids returned by getItemViewType and matched in onCreateViewHolder.
         */
        private const val ITEM_TYPE = 0
        private const val PROGRESS_TYPE = 1
        private const val REFRESH_TYPE = 2
        private val emptyElement = TradeReport(
            "","","","","","","","","",
            Order.Side.BUY,"",0,"",true)
    }

}
