/*
 * Runs the exchange screen: an order book list beside a child buy/sell fragment, with order-type,
 * accuracy and buy/sell side controls. The presenter created in onCreate pushes order book rows,
 * last trade price, accuracies and the user's orders back through the View contract methods, and
 * most of these are forwarded to the recycler adapter. Market data subscriptions go through
 * subscribe and unsubscribe, which a flag guards so that resume, pause, visibility and network
 * callbacks can fire in any order without repeating presenter calls. Active-order updates for the
 * symbol start in onStart and are cancelled in onStop. The child fragment receives the side,
 * clicked prices, visibility, network state and order-type settings from here.
 */
package mob.exchange.tech.conn.ui.fragments.trades.exchange.main

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager

import java.util.Date

import kotlinx.android.synthetic.main.fragment_main_exchange.view.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.cache.AppCache
import mob.exchange.tech.conn.data.network.rest.dto.ActiveOrdersResponse
import mob.exchange.tech.conn.data.network.sockets.dto.response.order.Order
import mob.exchange.tech.conn.data.network.sockets.dto.response.orderbook.AskBid
import mob.exchange.tech.conn.data.shedulers.ActiveOrderScheduler
import mob.exchange.tech.conn.data.shedulers.ApiRightsStateScheduler
import mob.exchange.tech.conn.domain.interactors.orderbook.calculation.AccuracyType
import mob.exchange.tech.conn.domain.models.order.OrderTypeSettings
import mob.exchange.tech.conn.domain.models.orderbook.OrderBookType
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.navigation.flow.FlowTag
import mob.exchange.tech.conn.ui.dialogs.OrderbookTypeSelectorDialog
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.fragments.charts.orderbook.*
import mob.exchange.tech.conn.ui.fragments.reports.ReportsFragment
import mob.exchange.tech.conn.ui.fragments.trades.OrderTypeSettingsDialog
import mob.exchange.tech.conn.ui.fragments.trades.buy_sell.exchange.ExchangeBuySellFragment
import mob.exchange.tech.conn.ui.views.WrapContentLinearLayoutManager
import mob.exchange.tech.conn.utils.AnalyticTimeChecker
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.SharedActions
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.hideKeyboard
import mob.exchange.tech.conn.utils.extensions.invisible
import mob.exchange.tech.conn.utils.extensions.isAvailable
import mob.exchange.tech.conn.utils.extensions.visible

/**
 * The class is its own coroutine scope through MainScope, and onDestroy cancels that scope.
 */
class ExchangeMainFragment : BaseFragmentNavigation(R.layout.fragment_main_exchange),
    ExchangeMainContract.View,
    OrderTypeSettingsDialog.OrderTypeSettingsListener,
    CoroutineScope by MainScope() {

    /**
     * The child fragment is looked up again on every access. It is null before the fragment is
     * added, or when the container holds no ExchangeBuySellFragment, and then every forwarded call
     * made with ?. is skipped.
     */
    private val buyFragment
        get() = if (isAdded) childFragmentManager.findFragmentById(R.id.fragmentBuySell) as? ExchangeBuySellFragment else null
    /**
     * Read from the "side" argument. When no arguments are given it stays false, so the sell tab
     * starts selected.
     */
    private var isBuySide = false
    internal var presenter: ExchangeMainContract.Presenter? = null
    internal val askBidRvAdapter = OrderbookRecyclerAdapter()
    /**
     * These defaults apply when no arguments are passed. baseCurrency and quoteCurrency are later
     * replaced through setBaseFeeCurrencies and feed the order book selector text and its dialog.
     */
    private var symbol = "BTCUSDT"
    private var baseCurrency = "BTC"
    private var quoteCurrency = "USDT"
    private var orderType: OrderTypeSettings = OrderTypeSettings()
    /**
     * One lazily created toast is reused, so a repeated upload error replaces the text of the same
     * toast instead of building a new one.
     */
    private val toast: Toast by lazy {
        Toast.makeText(
            context,
            "",
            Toast.LENGTH_LONG
        )
    }
    private val analyticTimeChecker = AnalyticTimeChecker()
    /**
     * True between subscribe and unsubscribe. It makes both methods idempotent, because several
     * lifecycle and network callbacks can ask for the same state one after another.
     */
    private var isSubcribed = false
    /**
     * Kept so that a second tap on the order-type button does nothing while the dialog is still
     * added.
     */
    private var orderTypeSelectorDialog: OrderTypeSettingsDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = ExchangeMainPresenter()
        // With no arguments, setCurrency is never called and the default symbol is used only by
        // this fragment.
        arguments?.let {
            symbol = it.getString("currency", "BTCUSDT")
            presenter?.setCurrency(symbol)
            isBuySide = it.getBoolean("side")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setBottomNavigationVisibility(true)
        // The child gets its symbol and side before the presenter is attached, so it is configured
        // before any data arrives.
        buyFragment?.setup(symbol, isBuySide)
        buyFragment?.onVisibilityChanged(true)
        requireView().tab_buy_exchange.isSelected = isBuySide
        requireView().tab_sell_exchange.isSelected = !isBuySide

        presenter?.attachView(this)
        initOrderbookRecycler()
        settingClickListeners()
        changeActiveOrderVisibility()

        // A null value is ignored. True shows the active-orders button and reloads the user's
        // orders. False clears the order markers in the book and hides the button.
        ActiveOrderScheduler.hasActiveOrders.observe(viewLifecycleOwner) {
            if (it != null) {
                if (it) {
                    requireView().btn_active_orders_exchange.visible()
                    presenter?.getMyOrders()
                } else {
                    askBidRvAdapter.setMyOrders(emptyList())
                    requireView().btn_active_orders_exchange.gone()
                }
            }
        }

        // Re-applies the stored settings on each view creation, so the labels and the child
        // fragment match after the view is rebuilt.
        orderTypeSettingsIsChanged(orderType)
    }

    override fun onStart() {
        super.onStart()
        ActiveOrderScheduler.subscribeOnActiveOrders(symbol)
    }

    override fun onStop() {
        ActiveOrderScheduler.cancel()
        presenter?.stop()
        super.onStop()
    }

    override fun changeActiveOrderVisibility() {
        // The button needs both active orders for this symbol and the PLACE_CANCEL_ORDERS right
        // set to ALLOWED. A missing map entry or a null value counts as not allowed.
        val isApiRightAvailable: Boolean =
            ApiRightsStateScheduler.accessKeys[ApiRightsStateScheduler.ApiRights.PLACE_CANCEL_ORDERS]?.value == ApiRightsStateScheduler.State.ALLOWED
        if (SharedActions.hasActiveOrders(symbol) && isApiRightAvailable)
            requireView().btn_active_orders_exchange.visible()
        else requireView().btn_active_orders_exchange.gone()
    }

    /**
     * Called from onViewCreated and by the settings dialog through OrderTypeSettingsListener. It
     * stores the settings, forwards them to the child fragment, then rebuilds the order-type and
     * time-in-force labels.
     */
    override fun orderTypeSettingsIsChanged(orderType: OrderTypeSettings) {
        buyFragment?.orderTypeSettingsIsChanged(orderType)
        this.orderType = orderType
        when (orderType.type) {
            Order.Type.LIMIT,
            Order.Type.STOP_LIMIT -> {
                requireView().tv_order_type_exchange.text = getString(R.string.order_limit)
                requireView().tv_time_in_force_exchange.text = when (orderType.timeInForce) {
                    Order.TimeInForce.GTC -> getString(R.string.gtc)
                    Order.TimeInForce.IOC -> getString(R.string.ioc)
                    Order.TimeInForce.FOK -> getString(R.string.fok)
                    Order.TimeInForce.DAY -> getString(R.string.u_day)
                    // For GTD, expireTime is read as epoch milliseconds and formatted into the
                    // label.
                    Order.TimeInForce.GTD -> getString(
                        R.string.gtdt_odred,
                        Formatter.dateOrderFragment(Date(orderType.expireTime))
                    )
                }
                requireView().tv_time_in_force_exchange.visible()
            }
            // Market and stop-market orders have no time in force, so that label is hidden.
            Order.Type.MARKET, Order.Type.STOP_MARKET -> {
                requireView().tv_order_type_exchange.text = getString(R.string.order_market)
                requireView().tv_time_in_force_exchange.gone()
            }
        }
        //Post only edits
        if (orderType.postOnly) {
            // Example: if the label reads "Limit" (5 characters), finalText is "Limit, " followed
            // by the post-only text. The span starts at index 6, the space after the comma, so
            // only the appended part is drawn at 0.7 size and the comma keeps full size.
            val orderTypePart = requireView().tv_order_type_exchange.text.toString()
            val ocoPart = getString(R.string.post_only)
            val finalText = "$orderTypePart, $ocoPart"
            val spannableString = SpannableString(finalText)
            spannableString.setSpan(
                RelativeSizeSpan(0.7f),
                orderTypePart.length + 1,
                spannableString.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            requireView().tv_order_type_exchange.text = spannableString
        }
    }

    override fun onResume() {
        super.onResume()
        // Subscribing here and unsubscribing in onPause ties the streams to the foreground state.
        // The flag absorbs an overlap with onVisibilityChanged.
        subscribe()
    }
    override fun onPause() {
        super.onPause()
        unsubscribe()
    }
    /**
     * Hiding the fragment, for example behind a tab, stops the streams. The child fragment is told
     * in both directions.
     */
    override fun onVisibilityChanged(visible: Boolean) {
        super.onVisibilityChanged(visible)
        if (visible) {
            subscribe()
        } else {
            unsubscribe()
        }
        buyFragment?.onVisibilityChanged(visible)
    }

    /**
     * On reconnect the subscriptions are re-created. Without the unsubscribe on disconnect, the
     * flag would block that re-subscribe.
     */
    override fun onNetworkChanged(connected: Boolean) {
        buyFragment?.onNetworkChanged(connected)
        if (connected) {
            subscribe()
        } else {
            unsubscribe()
        }
    }

    /**
     * Order: order book stream, tickers, symbol info, then a one-off load of the user's orders.
     */
    private fun subscribe() {
        if (isSubcribed) return
        isSubcribed = true
        presenter?.subscribeOnOrderbook()
        presenter?.subscribeOnTickers()
        presenter?.getSymbolInfo()
        presenter?.getMyOrders()
    }

    /**
     * One presenter.stop() ends everything that subscribe started.
     */
    private fun unsubscribe() {
        if (!isSubcribed) return
        isSubcribed = false
        presenter?.stop()
    }

    /**
     * A tapped row's price goes to the child fragment as toPlainString, so it never uses exponent
     * notation. Each row is told half the screen width.
     */
    private fun initOrderbookRecycler() {
        askBidRvAdapter.setOnItemClick { price ->
            buyFragment?.onPriceClicked(price.toPlainString())
            AnalyticsManager.sendEvent(AnalyticsManager.Event.ExchangeClickedOrderbookForPrice)
        }
        val rv = requireView().rv_orderbook_exchange
        val layoutManager = WrapContentLinearLayoutManager(requireContext())
        rv.isNestedScrollingEnabled = true
        rv.layoutManager = layoutManager
        rv.adapter = askBidRvAdapter
        rv.setHasFixedSize(true)
        val displayMetrics = rv.resources.displayMetrics
        askBidRvAdapter.setViewWidth(displayMetrics.widthPixels / 2)
        rv.addOnItemTouchListener(OrderbookTouchListener())
        rv.addOnScrollListener(OrderbookScrollListener(layoutManager, this))
    }

    internal var orderBookScrollEventIsSend = false

    /**
     * Posted so the work runs after the list has laid out. The context check drops the work when
     * the fragment has been detached in the meantime.
     */
    private fun askBidScrollToCenter() {
        val rv = requireView().rv_orderbook_exchange ?: return
        rv.post {
            if (context == null) return@post
            run onRv@{
                val dp184 = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    184f,
                    this.resources.displayMetrics
                ).toInt()
                // The visible list height is estimated as the screen height minus 184dp of other
                // content. The offset puts the center row in the middle: half that height minus
                // half of one 28dp row. Example at density 2 with a 1600px screen: 1600 − 368 =
                // 1232, then 616 − 28 = 588px.
                val rvHeightWithPadding = resources.displayMetrics.heightPixels - dp184
                val centerPosition = askBidRvAdapter.getCenterPosition()
                val dp28 =
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        28f,
                        resources.displayMetrics
                    )
                val dp28Px = dp28.toInt()
                val xPx = rvHeightWithPadding / 2 - dp28Px / 2

                val view = this@ExchangeMainFragment.requireView().rv_orderbook_exchange
                    ?: return@onRv
                (view.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(
                    centerPosition,
                    xPx
                )
                // The list is revealed only after it has been centered, which also hides the
                // progress bar that hideOrderbook showed and reports the load time.
                showOrderbook()
            }
        }
    }

    private fun settingClickListeners() {
        requireView().tv_orderbook_type.setOnClickListener {
            OrderbookTypeSelectorDialog.newInstance(baseCurrency, quoteCurrency, AppCache.orderBookSelectorType).also {
                it.setSelectListener(OrderbookSelectListener(this))
                it.show(childFragmentManager, null)
            }
        }
        // Checking isAdded blocks a second dialog when the button is tapped quickly twice.
        requireView().btn_select_order_type_exchange.setOnClickListener {
            if (orderTypeSelectorDialog?.isAdded == true) return@setOnClickListener
            orderTypeSelectorDialog = OrderTypeSettingsDialog.newInstance(orderType)
            orderTypeSelectorDialog?.show(childFragmentManager, "OrderTypeSettingsDialog")
        }
        requireView().btn_active_orders_exchange.setOnClickListener {
            openActiveOrders()
        }
        // ACTION_DOWN on either scroll container re-centers the book. Returning false leaves the
        // event unconsumed, so scrolling still works.
        val onTouchListener = View.OnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    askBidScrollToCenter()
                }
            }
            false
        }
        requireView().scrollView2.setOnTouchListener(onTouchListener)
        requireView().linear_scroll_layout.setOnTouchListener(onTouchListener)
        requireView().btn_minus_exchange.setOnClickListener {
            presenter?.changeAccuracy(-1)
        }
        requireView().btn_plus_exchange.setOnClickListener {
            presenter?.changeAccuracy(1)
        }
        // Both accuracy buttons start disabled until the presenter enables them through
        // setAccuracyAvailable.
        requireView().btn_plus_exchange.isAvailable(false)
        requireView().btn_minus_exchange.isAvailable(false)
        requireView().tab_buy_exchange.setOnClickListener {
            // Tapping the tab that is already selected is ignored, so no analytics event or side
            // change repeats.
            if (requireView().tab_buy_exchange.isSelected) return@setOnClickListener
            AnalyticsManager.sendEvent(AnalyticsManager.Event.ExchangeBuyClicked)
            requireView().tab_buy_exchange.isSelected = true
            requireView().tab_sell_exchange.isSelected = false
            buyFragment?.changeSide(true)
        }
        requireView().tab_sell_exchange.setOnClickListener {
            if (requireView().tab_sell_exchange.isSelected) return@setOnClickListener
            AnalyticsManager.sendEvent(AnalyticsManager.Event.ExchangeSellClicked)
            requireView().tab_buy_exchange.isSelected = false
            requireView().tab_sell_exchange.isSelected = true
            buyFragment?.changeSide(false)
        }
    }

    //Open active orders filtered by symbol
    private fun openActiveOrders() {
        AnalyticsManager.sendEvent(AnalyticsManager.Event.ExchangeActiveOrdersClicked)
        // Opens the reports screen filtered by this symbol, replacing this fragment within the
        // ORDERS flow.
        val fragment = ReportsFragment.getInstance(symbol)
        this.hideKeyboard()
        Navigation.replaceMyself(
            fragment,
            FlowTag.ORDERS,
        )
    }

    /**
     * Passes the scroll state to the adapter from outside this class.
     */
    fun timesAndSalesScroll(scrolling: Boolean) {
        askBidRvAdapter.setScrolling(scrolling)
    }

    override fun updateOrderbook(
        askList: List<AskBid>,
        bidList: List<AskBid>,
        isFirstEmit: Boolean
    ) {
        // setItems sits on the left of ||, so it always runs, even on the first emit. With the
        // operands swapped, the first batch of rows would never reach the adapter.
        val needToScrollToCenter = askBidRvAdapter.setItems(askList, bidList) || isFirstEmit

        if (needToScrollToCenter) {
            askBidScrollToCenter()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the MainScope jobs before the presenter lets go of the view.
        cancel()
        presenter?.detachView()
    }

    override fun showAccessDenied() {
        // Posted to the UI thread because presenter callbacks may arrive on another thread. If the
        // activity is gone, nothing is shown.
        activity?.runOnUiThread {
            SharedActions.showKeyAlert(
                requireContext(),
                R.string.locked_exchange_key,
                false
            )
        }
    }

    /**
     * Starts the load timer. showOrderbook stops it and reports it as TimeLoadOrderBook.
     */
    override fun hideOrderbook() {
        requireView().rv_orderbook_exchange?.invisible()
        requireView().pb_orderbook_exchange?.visible()
        analyticTimeChecker.startTrackingTimeForAnalytics()
    }

    override fun showOrderbook() {
        requireView().rv_orderbook_exchange.visibility = View.VISIBLE
        requireView().pb_orderbook_exchange.visibility = View.INVISIBLE
        analyticTimeChecker.checkTimeAndSendEventToAnalytics(AnalyticsManager.Event.TimeLoadOrderBook)
    }

    /**
     * The fee currency is stored as quoteCurrency. The selector label does not change until
     * setOrderbookSelectorText runs again.
     */
    override fun setBaseFeeCurrencies(baseCurrency: String, feeCurrency: String) {
        this.baseCurrency = baseCurrency
        quoteCurrency = feeCurrency
    }

    override fun setMyOrders(orders: List<ActiveOrdersResponse>) {
        askBidRvAdapter.setMyOrders(orders)
    }

    override fun setLastTradePrice(price: String, isIncrease: Boolean) {
        // The price is colored by direction: positive for a rise, negative otherwise.
        val textColor = if (isIncrease) R.color.positive else R.color.negative
        askBidRvAdapter.setLastTradePrice(price, textColor)
    }

    /**
     * Sets three separate precisions on the adapter: amounts, prices, and a more precise one for
     * the best prices.
     */
    override fun setAccuracyToAdapter(
        amountAccuracy: Int,
        priceAccuracy: Int,
        preciseAccuracy: Int
    ) {
        askBidRvAdapter.setNumbersAfterDotAmount(amountAccuracy)
        askBidRvAdapter.setNumbersAfterDotPrice(priceAccuracy)
        askBidRvAdapter.setNumbersAfterDotPriceForBest(preciseAccuracy)
    }

    override fun setAccuracyToAdapter(accuracy: Int) {
        askBidRvAdapter.setAccuracy(accuracy)
    }

    /**
     * The presenter toggles each step button on its own, for example disabling minus at the
     * coarsest step.
     */
    override fun setAccuracyAvailable(type: AccuracyType, isAvailable: Boolean) {
        when (type) {
            AccuracyType.PLUS -> requireView().btn_plus_exchange?.isAvailable(isAvailable)
            AccuracyType.MINUS -> requireView().btn_minus_exchange?.isAvailable(isAvailable)
        }
    }

    /**
     * The toast is shown on the UI thread so presenter callbacks from any thread can use it. The
     * lazy toast is also first created there.
     */
    override fun toastUploadError() {
        activity?.runOnUiThread {
            toast.setText(getString(R.string.cannot_upload))
            toast.show()
        }
    }

    override fun setAccuracyToLeftPartOrderbook(accuracy: Int) {
        askBidRvAdapter.setNumbersAfterDotAmount(accuracy)
    }

    override fun setOrderbookSelectorText(type: OrderBookType) {
        when(type) {
            OrderBookType.AMOUNT -> requireView().tv_orderbook_type?.setText(R.string.amount)
            // Both sum modes reuse one format string, filled with either the base or the quote
            // currency.
            OrderBookType.SUM_BASE_CURRENCY -> requireView().tv_orderbook_type?.text = getString(R.string.orderbook_selector_sum, baseCurrency)
            OrderBookType.SUM_FEE_CURRENCY -> requireView().tv_orderbook_type?.text = getString(R.string.orderbook_selector_sum, quoteCurrency)
        }
    }

    /**
     * Returns 0 when the list view is absent. Before layout, the height itself is 0.
     */
    override fun getOrderBookHeight(): Float {
        return requireView().rv_orderbook_exchange?.height?.toFloat() ?: 0f
    }

    /**
     * 28dp converted to pixels. This is the same row height that askBidScrollToCenter assumes.
     */
    override fun getOrderBookItemHeight() =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28f, context?.resources?.displayMetrics)

    companion object {
        const val MAX_ORDER_BOOK_COUNT = 50
    }
}
