/*
 * Shows a live order book for one symbol as two side-by-side lists, asks and bids, with price
 * levels grouped by a precision the user can raise or lower. onResume subscribes to order book
 * changes, sampled to at most one per second, and each change calls updateOrderbook.
 * updateOrderbook queues work on this fragment's own HandlerThread. That work reads the latest
 * book, groups both sides and sends them to the two adapters in the display mode stored in
 * AppCache. The `accuracy` bounds and `askSnapshoted` are shared by setAccuracy, the plus/minus
 * buttons and the background work, and onPause resets the snapshot flag. The two lists mirror each
 * other's scrolling, and both adapters have canUpdate cleared while either list moves.
 */
package mob.exchange.tech.conn.ui.fragments.charts.orderbook

import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.cache.AppCache
import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.data.cache.pub.PublicData
import mob.exchange.tech.conn.data.network.rest.dto.SymbolResponse
import mob.exchange.tech.conn.data.network.sockets.datasource.public_.PublicSubscriptionManager
import mob.exchange.tech.conn.data.network.sockets.dto.response.orderbook.AskBid
import mob.exchange.tech.conn.domain.interactors.orderbook.calculation.AccuracyType
import mob.exchange.tech.conn.domain.interactors.orderbook.calculation.OrderbookAccuracy
import mob.exchange.tech.conn.domain.interactors.orderbook.calculation.OrderbookCalculation
import mob.exchange.tech.conn.domain.interactors.orderbook.calculation.fillWithZeroItems
import mob.exchange.tech.conn.domain.models.common.TAG
import mob.exchange.tech.conn.domain.models.orderbook.OrderBookType
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.navigation.flow.FlowTag
import mob.exchange.tech.conn.ui.dialogs.OrderbookTypeSelectorDialog
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.fragments.charts.symboldetail.SymbolDetailFragmentPortrait
import mob.exchange.tech.conn.ui.fragments.reports.ReportsFragment
import mob.exchange.tech.conn.ui.views.AskBidView
import mob.exchange.tech.conn.ui.views.WrapContentLinearLayoutManager
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.SharedActions
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.visible

class DetailOrderbook : BaseFragmentNavigation(), AskBidView {
    /**
     * Read lazily from the arguments written by newInstance, and falls back to an empty string
     * when there are none.
     */
    private val symbol by lazy { arguments?.getString(TAG.SYMBOL.tag) ?: "" }

    var askAdapter: AskBidRecyclerAdapter =
        AskBidRecyclerAdapter(AskBidRecyclerAdapter.Type.ASK)
    var bidAdapter: AskBidRecyclerAdapter =
        AskBidRecyclerAdapter(AskBidRecyclerAdapter.Type.BID)
    /**
     * Stays false until the first book with both sides non-empty has set accuracy.min. It also
     * picks the delay for posted updates: DISPLAY_DELAY before the snapshot, 0 after it. onPause
     * clears it, so min is worked out again after each resume.
     */
    var askSnapshoted = false
    private lateinit var baseCurrency: String
    private lateinit var feeCurrency: String
    /**
     * Assigned in every onResume and disposed in onPause, so each resume creates a fresh
     * subscription.
     */
    lateinit var orderbookDisposable: Disposable
    /**
     * Decimal digits of the quantity increment, the tick size and their product, as found by
     * setAccuracy; they format the left (amount or sum) column.
     */
    private var amountAccuracy = 0
    private var priceAccuracy = 0
    private var totalAccuracy = 0
    /**
     * max comes from the tick size in setAccuracy, and min from the first snapshot. current starts
     * at 0 and is set to max on that snapshot. After that, the plus/minus buttons move current one
     * step at a time inside [min, max].
     */
    var accuracy = OrderbookAccuracy(0, 0, 0)
    private val DISPLAY_DELAY = 100L
    private val compositeDisposable = CompositeDisposable()
    /**
     * Gates the updates that come from the subscription; the accuracy click handler forces it to
     * true only around its own call.
     */
    private var viewIsVisible: Boolean = true

    // Background thread
    private lateinit var backgroundHandler: Handler

    /**
     * Each created fragment starts its own HandlerThread, and all updateOrderbook work is queued
     * on it; onDestroy quits it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val handlerThread = HandlerThread("background")
        handlerThread.start()
        // The Handler is bound to the new thread's looper, so runnables posted by updateOrderbook
        // run off the main thread.
        backgroundHandler = Handler(handlerThread.looper)
    }

    companion object {
        /**
         * Lives in the companion object, so all instances share it; it caps how many levels are
         * requested from each side of the book.
         */
        var MAX_ORDERS_COUNT: Int = 10000

        fun newInstance(symbol: String): DetailOrderbook {
            val detailOrderbook = DetailOrderbook()

            val bundle = Bundle()
            bundle.putString(TAG.SYMBOL.tag, symbol)
            detailOrderbook.arguments = bundle
            return detailOrderbook
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_detail_orderbook, container, false)

        // If the symbol is not cached, no view is returned. onViewCreated then does not run, and
        // baseCurrency and feeCurrency stay uninitialized.
        val symbolInfo = RXCache.getSymbol(symbol) ?: return null

        askAdapter.setSymbol(symbol)
        bidAdapter.setSymbol(symbol)
        baseCurrency = symbolInfo.baseCurrencyName
        feeCurrency = symbolInfo.feeCurrencyName

        // Both listeners are declared first as nullable vars so that each one's body can refer to
        // the other, which is created later.
        var askScrollListener: RecyclerView.OnScrollListener? = null
        var bidScrollListener: RecyclerView.OnScrollListener? = null

        askScrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // Despite its name, this holds the bid list: scrolling the asks forwards the same
                // delta to the bids.
                val recyclerViewAsk: RecyclerView =
                    requireView().findViewById(R.id.detail_symbol_recycler_bid)
                bidScrollListener?.let {
                    // The bid list's own listener is removed while it is scrolled by code, so that
                    // scroll is not sent back to the ask list, which would loop.
                    recyclerViewAsk.removeOnScrollListener(it)
                    recyclerViewAsk.scrollBy(dx, dy)
                    recyclerViewAsk.addOnScrollListener(it)
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // While either list is dragged or settling, both adapters get canUpdate false;
                // both get it back only once the list is idle.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    askAdapter.canUpdate = true
                    bidAdapter.canUpdate = true
                } else {
                    askAdapter.canUpdate = false
                    bidAdapter.canUpdate = false
                }
            }
        }

        // Mirror of the ask listener: forwards bid scrolling to the ask list, with the ask
        // listener removed during the forwarded scroll.
        bidScrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val recyclerViewBid: RecyclerView =
                    requireView().findViewById(R.id.detail_symbol_recycler_ask)
                askScrollListener?.let {
                    recyclerViewBid.removeOnScrollListener(it)
                    recyclerViewBid.scrollBy(dx, dy)
                    recyclerViewBid.addOnScrollListener(it)
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    askAdapter.canUpdate = true
                    bidAdapter.canUpdate = true
                } else {
                    askAdapter.canUpdate = false
                    bidAdapter.canUpdate = false
                }
            }
        }

        val recyclerViewAsk: RecyclerView = view.findViewById(R.id.detail_symbol_recycler_ask)
        with(recyclerViewAsk) {
            setHasFixedSize(true)
            layoutManager = WrapContentLinearLayoutManager(requireContext())
            adapter = askAdapter
            // No item animator, so frequent rebinds of the whole book do not animate row changes.
            itemAnimator = null
            // Posted so that it runs after layout; before layout the list's width is still 0.
            post {
                askAdapter.cachedWidth = recyclerViewAsk.width
            }
            addOnScrollListener(askScrollListener)
        }

        val recyclerViewBid: RecyclerView = view.findViewById(R.id.detail_symbol_recycler_bid)
        with(recyclerViewBid) {
            setHasFixedSize(true)
            layoutManager = WrapContentLinearLayoutManager(requireContext())
            adapter = bidAdapter
            itemAnimator = null
            post {
                bidAdapter.cachedWidth = recyclerViewBid.width
            }
            addOnScrollListener(bidScrollListener)
        }

        val btnActiveOrdersBook: FrameLayout = view.findViewById(R.id.btn_active_orders_book)
        btnActiveOrdersBook.setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.ExchangeActiveOrdersClicked)
            val fragment = ReportsFragment.getInstance(symbol)
            (parentFragment as SymbolDetailFragmentPortrait).hidePopUp()
            Navigation.goForward(fragment, FlowTag.ORDERS)
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If the symbol is missing, setAccuracy is skipped and accuracy.max stays 0.
        val symbolInfo = RXCache.getSymbol(symbol)
        symbolInfo?.let { setAccuracy(symbolInfo) }
        setOrderbookSelectorText()
        // Shared by the plus and minus buttons. It scrolls both lists to the top, moves
        // accuracy.current by one within [min, max], updates both buttons' enabled look and queues
        // a recalculation.
        val accurasyListener = View.OnClickListener { view ->
            val layoutManagerAsk: LinearLayoutManager =
                requireView().findViewById<RecyclerView>(R.id.detail_symbol_recycler_ask).layoutManager as LinearLayoutManager
            layoutManagerAsk.scrollToPosition(0)

            val layoutManagerBid: LinearLayoutManager =
                requireView().findViewById<RecyclerView>(R.id.detail_symbol_recycler_bid).layoutManager as LinearLayoutManager
            layoutManagerBid.scrollToPosition(0)

            var shift = 0
            when {
                view.id == requireView().findViewById<TextView>(R.id.btn_orderbook_plus).id -> {
                    // At the bound the click is ignored. For example, with current 4 and max 4,
                    // plus returns before anything changes.
                    if (accuracy.current + 1 > accuracy.max) return@OnClickListener
                    shift = 1
                }
                view.id == requireView().findViewById<TextView>(R.id.btn_orderbook_minus).id -> {
                    if (accuracy.current - 1 < accuracy.min) return@OnClickListener
                    shift = -1
                }
            }

            // Both button states are computed from the new value before it is stored. For example,
            // with min 1, max 4 and current 3, pressing plus gives shift 1. Plus then shows
            // unavailable (3+1+1 > 4), minus stays available (3+1-1 ≥ 1), and current becomes 4.
            setAccuracyAvailable(
                AccuracyType.PLUS,
                accuracy.current + shift + 1 <= accuracy.max
            )
            setAccuracyAvailable(
                AccuracyType.MINUS,
                accuracy.current + shift - 1 >= accuracy.min
            )

            accuracy.current += shift

            val orderbookVisible = viewIsVisible
            viewIsVisible = true
            updateOrderbook()
            viewIsVisible = orderbookVisible
        }

        val accuracySetterMinus = requireView().findViewById<TextView>(R.id.btn_orderbook_minus)
        with(accuracySetterMinus) {
            setOnClickListener(accurasyListener)
        }

        val accuracySetterPlus = requireView().findViewById<TextView>(R.id.btn_orderbook_plus)
        with(accuracySetterPlus) {
            setOnClickListener(accurasyListener)
        }

        // Plus starts out disabled because the first snapshot sets current to max.
        val plusAccuracy = requireView().findViewById<TextView>(R.id.btn_orderbook_plus)
        setAvailable(isAvailable = false, textView = plusAccuracy)

        requireView().findViewById<TextView>(R.id.orderbook_select_type).setOnClickListener {
            showOrderbookTypeDialog()
        }

        // The first computation is posted with DISPLAY_DELAY, since askSnapshoted is still false.
        updateOrderbook()
    }

    fun setAccuracyAvailable(type: AccuracyType, isAvailable: Boolean) {
        when (type) {
            AccuracyType.PLUS -> {
                val accuracySetterPlus = requireView().findViewById<TextView>(R.id.btn_orderbook_plus)
                setAvailable(isAvailable, accuracySetterPlus)
            }
            AccuracyType.MINUS -> {
                val accuracySetterMinus = requireView().findViewById<TextView>(R.id.btn_orderbook_minus)
                setAvailable(isAvailable, accuracySetterMinus)
            }
            else -> {}
        }
    }

    /**
     * BigDecimal.multiply adds the scales of its operands. A quantity increment of 0.001 and a
     * tick size of 0.01 give 0.00001, with scale 5, and totalAccuracy is read from that product.
     * The adapters get the amount digits, the price digits for their first item, and the current
     * accuracy.
     */
    private fun setAccuracy(symbolInfo: SymbolResponse) {
        val amount = symbolInfo.quantityIncrement.toBigDecimal()
        val price = symbolInfo.tickSize.toBigDecimal()

        amountAccuracy = Formatter.getNumberAfterDot(amount)
        priceAccuracy = Formatter.getNumberAfterDot(price)

        val total = amount.multiply(price)
        totalAccuracy = Formatter.getNumberAfterDot(total)

        // The finest grouping allowed is the tick size's own decimal precision.
        accuracy.max = priceAccuracy

        askAdapter.setNumbersAfterDotAmount(amountAccuracy)
        askAdapter.setNumbersAfterDotAmountForFirstItem(amountAccuracy)
        askAdapter.setNumbersAfterDotPriceForFirstItem(priceAccuracy)
        bidAdapter.setNumbersAfterDotAmount(amountAccuracy)
        bidAdapter.setNumbersAfterDotAmountForFirstItem(amountAccuracy)
        bidAdapter.setNumbersAfterDotPriceForFirstItem(priceAccuracy)
        askAdapter.setAccuracy(accuracy.current)
        bidAdapter.setAccuracy(accuracy.current)
    }

    override fun onVisibilityChanged(visible: Boolean) {
        super.onVisibilityChanged(visible)
        if (visible) {
            // Subscribes again each time the fragment becomes visible, in addition to the
            // subscription made in onResume.
            PublicSubscriptionManager.subscribeOrderbook(symbol)
        }
    }

    override fun onResume() {
        super.onResume()
        PublicSubscriptionManager.subscribeOrderbook(symbol)
        if (SharedActions.hasActiveOrders(symbol)) {
            view?.findViewById<FrameLayout>(R.id.btn_active_orders_book)?.visible()
        } else {
            view?.findViewById<FrameLayout>(R.id.btn_active_orders_book)?.gone()
        }

        // sample keeps at most one emission per second. The emitted value is ignored, because
        // updateOrderbook reads the latest book from the provider itself. retry() resubscribes
        // after any error without limit, so the empty error handler is not reached in practice.
        orderbookDisposable = PublicData.orderBookProvider
            .subscribeToOrderBook(symbol)
            .sample(1, TimeUnit.SECONDS)
            .observeOn(Schedulers.computation())
            .onBackpressureDrop()
            .retry()
            .subscribe(
                {
                    if (viewIsVisible) {
                        updateOrderbook()
                    }
                },
                { })
    }

    /**
     * Each call posts its own runnable. The work reads the current book, takes accuracy.min and
     * the starting current on the first non-empty snapshot, groups both sides, and hands the
     * results to updateAsk and updateBid in the selected display mode.
     */
    private fun updateOrderbook() {
        backgroundHandler.postDelayed({
            val orderBook = PublicData.orderBookProvider.getOrderBook(symbol)
            orderBook?.let {
                // Copied into new lists so the calculations below work on a fixed snapshot of each
                // side.
                val asks = ArrayList(it.getAskList(MAX_ORDERS_COUNT))
                val bids = ArrayList(it.getBidList(MAX_ORDERS_COUNT))

                // When either side is empty nothing is drawn, and askSnapshoted stays false, so
                // min is taken from a later book.
                if (asks.isEmpty() || bids.isEmpty()) return@postDelayed

                if (!askSnapshoted) {
                    accuracy.min = OrderbookCalculation.calculateMinValueAccuracy(asks, bids)
                    if (accuracy.current == 0) {
                        accuracy.current = accuracy.max
                    }
                    askSnapshoted = true
                }

                // The grouped lists may hold filler entries whose size and price are both zero;
                // they are kept for display but left out when counting real levels below.
                val groupedAsks =
                    OrderbookCalculation.groupAskByAccuracy(
                        asks,
                        accuracy
                    ).fillWithZeroItems()
                val groupedBids =
                    OrderbookCalculation.groupBidByAccuracy(
                        bids,
                        accuracy
                    ).fillWithZeroItems()

                val askList =
                    groupedAsks.filterNot { it.size.toDouble() == 0.0 && it.price.toDouble() == 0.0 }
                val bidList =
                    groupedBids.filterNot { it.size.toDouble() == 0.0 && it.price.toDouble() == 0.0 }

                // Both sides are cut to the longer side's count of real levels. For example, 5
                // real ask levels and 8 real bid levels give max 8, so both grouped lists are cut
                // to 8 entries.
                val max = askList.size.coerceAtLeast(bidList.size)

                when (AppCache.orderBookSelectorType) {
                    OrderBookType.AMOUNT -> {
                        setAccuracyForLeftPart(amountAccuracy)
                        // Only the amount mode passes a best level, the first grouped entry; the
                        // sum modes call the single-argument form.
                        updateAsk(groupedAsks.take(max), groupedAsks.first())
                        updateBid(groupedBids.take(max), groupedBids.first())
                    }

                    OrderBookType.SUM_BASE_CURRENCY -> {
                        setAccuracyForLeftPart(amountAccuracy)
                        updateAsk(
                            OrderbookCalculation.calculateAskSumsForBase(
                                asks,
                                accuracy
                            ).take(max)
                        )
                        updateBid(
                            OrderbookCalculation.calculateBidSumsForBase(
                                bids,
                                accuracy
                            ).take(max)
                        )
                    }

                    OrderBookType.SUM_FEE_CURRENCY -> {
                        // Fee-currency sums are price times amount, so their digits come from
                        // totalAccuracy rather than amountAccuracy.
                        setAccuracyForLeftPart(totalAccuracy)
                        updateAsk(
                            OrderbookCalculation.calculateAskSumsForFee(
                                asks,
                                accuracy
                            ).take(max)
                        )
                        updateBid(
                            OrderbookCalculation.calculateBidSumsForFee(
                                bids,
                                accuracy
                            ).take(max)
                        )
                    }
                }
            }
        }, if (askSnapshoted) 0 else DISPLAY_DELAY)
    }

    override fun onPause() {
        // Clearing the flag makes the next resume take accuracy.min again. current is kept,
        // because it is replaced only when it is 0.
        askSnapshoted = false
        orderbookDisposable.dispose()
        compositeDisposable.dispose()
        super.onPause()
    }

    override fun onDestroy() {
        // Pending updates are removed before the looper quits, so no queued book calculation runs
        // after destroy.
        backgroundHandler.removeCallbacksAndMessages(null)
        backgroundHandler.looper.quit()
        super.onDestroy()
    }

    /**
     * Accuracy is pushed before the data, so the adapter formats the new rows with the current
     * grouping.
     */
    override fun updateAsk(ask: List<AskBid>, bestAsk: AskBid?) {
        askAdapter.setAccuracy(accuracy.current)
        askAdapter.setOrdersData(ask, bestAsk)
    }

    override fun updateBid(bid: List<AskBid>, bestBid: AskBid?) {
        bidAdapter.setAccuracy(accuracy.current)
        bidAdapter.setOrdersData(bid, bestBid)
    }

    override fun showLoading() {}

    override fun hideLoading() {}

    private fun showOrderbookTypeDialog() {
        val orderbookTypeSelectorDialog =
            OrderbookTypeSelectorDialog.newInstance(
                baseCurrency,
                feeCurrency,
                AppCache.orderBookSelectorType
            )
        // The chosen type is written to AppCache and read by every later updateOrderbook. The
        // left-column digits are set twice here, so totalAccuracy holds until the recalculation
        // sets the value for the chosen mode.
        orderbookTypeSelectorDialog.setSelectListener {
            AppCache.orderBookSelectorType = it
            setAccuracyForLeftPart(amountAccuracy)
            setAccuracyForLeftPart(totalAccuracy)
            orderbookTypeChanged()
        }
        orderbookTypeSelectorDialog.show(childFragmentManager, null)
    }

    /**
     * Changes only the amount columns of both adapters; the price digits set in setAccuracy are
     * kept.
     */
    private fun setAccuracyForLeftPart(accuracy: Int) {
        askAdapter.setNumbersAfterDotAmount(accuracy)
        askAdapter.setNumbersAfterDotAmountForFirstItem(accuracy)
        bidAdapter.setNumbersAfterDotAmount(accuracy)
        bidAdapter.setNumbersAfterDotAmountForFirstItem(accuracy)
    }

    private fun orderbookTypeChanged() {
        updateOrderbook()
        setOrderbookSelectorText()
    }

    /**
     * The fee currency label goes through Formatter.removePerp before being placed in the sum
     * caption.
     */
    private fun setOrderbookSelectorText() {
        when (AppCache.orderBookSelectorType) {
            OrderBookType.AMOUNT -> requireView().findViewById<TextView>(R.id.orderbook_select_type).setText(
                R.string.amount
            )
            OrderBookType.SUM_BASE_CURRENCY -> requireView().findViewById<TextView>(R.id.orderbook_select_type).text =
                getString(
                    R.string.orderbook_selector_sum, "$baseCurrency"
                )
            OrderBookType.SUM_FEE_CURRENCY -> requireView().findViewById<TextView>(R.id.orderbook_select_type).text =
                getString(
                    R.string.orderbook_selector_sum, "${Formatter.removePerp(feeCurrency)}"
                )
            else -> {}
        }
    }

    /**
     * A disabled button gets the dimmed text colour and no background. An enabled one gets the
     * primary colour and the theme's borderless selectable background.
     */
    private fun setAvailable(isAvailable: Boolean, textView: TextView) {
        if (isAvailable.not()) {
            textView.setTextColor(resources.getColor(R.color.textPrimary_50, null))
            textView.background = null
        } else {
            textView.setTextColor(resources.getColor(R.color.primary, null))
            val typedValue = TypedValue()
            requireContext().theme.resolveAttribute(
                android.R.attr.selectableItemBackgroundBorderless,
                typedValue,
                true
            )
            textView.setBackgroundResource(typedValue.resourceId)
        }
    }

    /**
     * Suspends adapter updates while the chart is moving, in the same way as scrolling the lists.
     */
    fun chartTranslating(isTranslating: Boolean) {
        bidAdapter.canUpdate = !isTranslating
        askAdapter.canUpdate = !isTranslating
    }

}
