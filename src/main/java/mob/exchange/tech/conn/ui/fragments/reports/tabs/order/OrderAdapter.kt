/*
 * Shows a list of order reports in a RecyclerView, with cancel buttons for active orders and
 * status labels for the others. Lists given to setOrders go to an AsyncListDiffer, which matches
 * rows by clientOrderId and forwards the changes through listUpdateCallback as notify calls. Every
 * read of orders uses the differ's current list, so item count, view types and binding all see the
 * same snapshot. For non-active lists, a final report flagged as progress or error is drawn as a
 * spinner or a retry row. The callbacks onCancelClickListener, onRefresh and onInsertToTop are
 * read when events happen, so they can be assigned at any time.
 */
package mob.exchange.tech.conn.ui.fragments.reports.tabs.order

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.AsyncDifferConfig
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListUpdateCallback
import androidx.recyclerview.widget.RecyclerView
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.network.sockets.dto.response.order.Order
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.extensions.color
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.visible

/**
 * isActive is fixed for the adapter's lifetime and decides both the view types and which of cancel
 * button or status label each order row shows.
 */
class OrderAdapter(private val isActive: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        private const val ITEM_TYPE = 0
        private const val PROGRESS_TYPE = 1
        private const val REFRESH_TYPE = 2

        private val emptyElement = OrderReport(
            "", "", "", "", "", "", "", "",
            Order.Side.BUY, 0L, "", "", Order.Status.NEW
        )
    }

    //region callbacks

    @JvmName("setOnCancelClickListenerFn") fun setOnCancelClickListener(value: ((OrderReport) -> Unit)?) { onCancelClickListener = value }
    var onCancelClickListener: ((OrderReport) -> Unit)? = null

    @JvmName("setOnInsertToTopFn") fun setOnInsertToTop(value: (() -> Unit)?) { onInsertToTop = value }
    /**
     * колбек на то, что новые ордера (trade) встали наверх списка orders
     */
    var onInsertToTop: (() -> Unit)? = null

    @JvmName("setOnRefreshFn") fun setOnRefresh(value: (() -> Unit)?) { onRefresh = value }
    /**
     * колбек на то, что пользователь хочет обновить (потому что были ошибки в процессе загрузки)
     */
    var onRefresh: (() -> Unit)? = null

    //endregion

    //region differ

    /**
     * колбек для вычисления разницы листов (см. [differ]) по ключу
     */
    private val diffCallback = object : DiffUtil.ItemCallback<OrderReport>() {
        override fun areItemsTheSame(oldItem: OrderReport, newItem: OrderReport): Boolean {
            // Identity is the client order id alone, so a report whose id stays the same is
            // treated as an update of that row rather than a remove plus insert.
            return (oldItem.clientOrderId == newItem.clientOrderId)
        }

        override fun areContentsTheSame(oldItem: OrderReport, newItem: OrderReport): Boolean {
            // Any difference in these fields makes the row rebind; type is shown in the row but is
            // not part of this check.
            return oldItem.clientOrderId == newItem.clientOrderId &&
                    oldItem.symbol == newItem.symbol &&
                    oldItem.baseCurrency == newItem.baseCurrency &&
                    oldItem.quoteCurrency == newItem.quoteCurrency &&
                    oldItem.price == newItem.price &&
                    oldItem.volume == newItem.volume &&
                    oldItem.exec == newItem.exec &&
                    oldItem.side == newItem.side &&
                    oldItem.timestamp == newItem.timestamp &&
                    oldItem.date == newItem.date &&
                    oldItem.status == newItem.status &&
                    oldItem.isMargin == newItem.isMargin
        }
    }

    private val listUpdateCallback = object : ListUpdateCallback {
        override fun onInserted(position: Int, count: Int) {
            // This runs before the notify call, so onInsertToTop fires whenever any range lands at
            // position 0, including the first fill of an empty list.
            if (position == 0) onInsertToTop?.invoke()
            notifyItemRangeInserted(position, count)
        }

        override fun onRemoved(position: Int, count: Int) =
            notifyItemRangeRemoved(position, count)

        override fun onMoved(fromPosition: Int, toPosition: Int) =
            notifyItemMoved(fromPosition, toPosition)

        // use payloads
        override fun onChanged(position: Int, count: Int, payload: Any?) =
            notifyItemRangeChanged(position, count, payload)
    }

    /**
     * The diff is computed off the main thread and the result is applied on the main thread;
     * currentList changes only when the result is applied.
     */
    private val differ = AsyncListDiffer(
        listUpdateCallback,
        AsyncDifferConfig.Builder(diffCallback).build()
    )

    //endregion

    private val orders: List<OrderReport>
        get() = differ.currentList

    //region overweight-view

    /**
     * логика того, какой элемент показывать
     */
    override fun getItemViewType(position: Int): Int {
        // Progress is checked before error, so a last element flagged as both is shown as
        // progress. For an active list, every position is an order row, even the last one.
        return when {
            isActive -> ITEM_TYPE
            // последний элемент - progress и это последний элемент
            position == itemCount - 1 && orders.last().isProgress -> {
                PROGRESS_TYPE
            }
            // последний элемент - error и это последний элемент
            position == itemCount - 1 && orders.last().isError -> {
                REFRESH_TYPE
            }
            else -> ITEM_TYPE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            ITEM_TYPE -> {
                val viewOrder =
                    LayoutInflater.from(parent.context).inflate(R.layout.item_order, parent, false)
                ItemViewHolder(viewOrder)
            }
            PROGRESS_TYPE -> {
                val progressView =
                    LayoutInflater.from(parent.context).inflate(R.layout.item_progress, parent, false)
                ProgressViewHolder(progressView)
            }
            REFRESH_TYPE -> {
                val errorView =
                    LayoutInflater.from(parent.context).inflate(R.layout.item_refresh, parent, false)
                RefreshViewHolder(errorView)
            }
            else -> {
                // Any view type not returned by getItemViewType ends up here and crashes the list.
                throw Exception("Unsupported ViewHolder")
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Progress and retry rows carry no data, so only order rows are bound.
        if (holder is ItemViewHolder) holder.bind(orders[position])
    }

    override fun getItemCount(): Int {
        return orders.size
    }

    fun setOrders(orders: List<OrderReport>) {
        // AsyncListDiffer ignores a list that is the same instance as the current one, so callers
        // must pass a new list for changes to show.
        differ.submitList(orders)
    }

    //region viewholders

    private inner class RefreshViewHolder(
        view: View,
        btnRetry: TextView = view.findViewById(R.id.btnRetry)
    ) : RecyclerView.ViewHolder(view) {

        init {
            // onRefresh is read at click time, so a callback set after the holder was created is
            // still used.
            btnRetry.setOnClickListener { onRefresh?.invoke() }
        }
    }

    private class ProgressViewHolder(view: View) : RecyclerView.ViewHolder(view)

    inner class ItemViewHolder(
        view: View,
        private val tvDate: TextView = view.findViewById(R.id.tvDate),
        private val tvSymbol: TextView = view.findViewById(R.id.tvSymbol),
        private val tvType: TextView = view.findViewById(R.id.tvType),
        private val tvPrice: TextView = view.findViewById(R.id.tvPrice),
        private val tvExec: TextView = view.findViewById(R.id.tvExec),
        private val tvVolume: TextView = view.findViewById(R.id.tvVolume),
        private val tvPriceCurrency: TextView = view.findViewById(R.id.tvPriceCurrency),
        private val tvVolumeCurrency: TextView = view.findViewById(R.id.tvVolumeCurrency),
        private val tvExecCurrency: TextView = view.findViewById(R.id.tvExecCurrency),
        btnCancel: TextView = view.findViewById(R.id.btnCancel),
        private val tvStatus: TextView = view.findViewById(R.id.tvStatus)
    ) : RecyclerView.ViewHolder(view) {
        /**
         * This holds the report bound last; it is null until the first bind, and a cancel tap
         * before then does nothing.
         */
        private var order: OrderReport? = null

        init {
            // Because the holder is recycled, the click reports whichever order is bound at the
            // moment of the tap, not the first one.
            btnCancel.setOnClickListener { order?.let { onCancelClickListener?.invoke(it) } }
            // btnCancel показываем только тогда, когда список активных ордеров
            if (isActive) {
                btnCancel.visible()
                tvStatus.gone()
            } else {
                btnCancel.gone()
                tvStatus.visible()
            }
        }

        fun bind(order: OrderReport) {
            this.order = order
            tvDate.text = order.date
            tvStatus.text = order.status.string

            // The pair is built as base/quote, for example BTC and USDT become "BTC/USDT", and the
            // result is passed through Formatter.removePerp before display.
            tvSymbol.text = Formatter.removePerp("${order.baseCurrency}/${order.quoteCurrency}")
            tvType.text = order.type
            tvPrice.text = order.price
            tvVolume.text = order.volume
            tvExec.text = order.exec

            // Both branches set the color, so a recycled view never keeps a color from the order
            // it showed before. Any side other than SELL gets the positive color.
            if (order.side == Order.Side.SELL) {
                tvPrice.setTextColor(itemView.context.color(R.color.negative))
                tvPriceCurrency.setTextColor(itemView.context.color(R.color.negative))
            }else {
                tvPrice.setTextColor(itemView.context.color(R.color.positive))
                tvPriceCurrency.setTextColor(itemView.context.color(R.color.positive))
            }

            // Price is given in the quote currency, while volume and executed amount below are
            // given in the base currency.
            tvPriceCurrency.text = Formatter.removePerp(order.quoteCurrency)

            tvVolumeCurrency.text = order.baseCurrency
            tvExecCurrency.text = order.baseCurrency
        }
    }

    //endregion
}
