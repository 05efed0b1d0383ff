/*
 * Runs the spot buy/sell order form. It wires the price, stop-price, amount and total fields to a
 * BuySellViewModel fetched under the SPOT qualifier. Typed values go through
 * ZerosAndLengthInputFilter callbacks into the view model's setters. View-model LiveData flows
 * back into the fields through setValueToEditText, which detaches the watcher during the write so
 * no echo occurs. setup and changeSide set the symbol and side, then relabel hints and the action
 * button; visibility and network callbacks start or stop the view model. Percent buttons, the
 * balance label and the buy/sell button call the view model, and analytics events are sent for
 * clicks, order-type changes, successful placements and commissions.
 */
package mob.exchange.tech.conn.ui.fragments.trades.buy_sell.exchange

import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.View

import androidx.appcompat.widget.AppCompatEditText
import androidx.core.os.bundleOf

import java.math.BigDecimal
import java.math.RoundingMode

import kotlinx.android.synthetic.main.fragment_buy_sell_exchange.*

import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.qualifier.named

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.data.network.sockets.datasource.NetworkListener
import mob.exchange.tech.conn.data.network.sockets.dto.response.order.Order
import mob.exchange.tech.conn.di.BuySellViewModelTag
import mob.exchange.tech.conn.domain.models.order.OrderTypeSettings
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.navigation.flow.FlowTag
import mob.exchange.tech.conn.navigation.listeners.VisibilityListener
import mob.exchange.tech.conn.ui.fragments.auth.login_signup.LoginRegFragment
import mob.exchange.tech.conn.ui.fragments.reports.ReportsFragment
import mob.exchange.tech.conn.ui.fragments.trades.OrderTypeSettingsDialog
import mob.exchange.tech.conn.ui.fragments.trades.buy_sell.BuySellFragment
import mob.exchange.tech.conn.ui.fragments.trades.buy_sell.BuySellViewModel
import mob.exchange.tech.conn.ui.fragments.trades.margin.orderbook.OrderBookPriceClickListener
import mob.exchange.tech.conn.ui.views.ExchangeEditText
import mob.exchange.tech.conn.ui.views.Hint
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.extensions.color
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.showToast
import mob.exchange.tech.conn.utils.extensions.visible
import mob.exchange.tech.conn.utils.inputlistener.NextActionListener
import mob.exchange.tech.conn.utils.inputlistener.ZerosAndLengthInputFilter

class ExchangeBuySellFragment : BuySellFragment(R.layout.fragment_buy_sell_exchange), VisibilityListener,
    View.OnClickListener, OrderTypeSettingsDialog.OrderTypeSettingsListener, OrderBookPriceClickListener,
    NetworkListener {

    /**
     * Resolved lazily on first access, so the view model is looked up only once the fragment is in
     * use; the qualifier selects the spot variant rather than any other BuySellViewModel binding.
     */
    private val viewModel by lazy {
        getViewModel<BuySellViewModel>(qualifier = named(BuySellViewModelTag.SPOT.value))
    }

    /**
     * Last visibility seen by onVisibilityChanged, so repeated notifications with the same value
     * are ignored instead of restarting or stopping the view model again.
     */
    private var screenIsVisible = false
    /**
     * The three filters are kept so the same instances can be detached and re-attached around
     * programmatic writes; they stay null until onViewCreated, which is why every observer reaches
     * them through let.
     */
    private var priceListener: ZerosAndLengthInputFilter? = null
    private var amountListener: ZerosAndLengthInputFilter? = null
    private var totalListener: ZerosAndLengthInputFilter? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Each filter is bound to the inner edit text of its field and hands the user's value to
        // the matching view-model setter.
        priceListener = ZerosAndLengthInputFilter(
            editText = etPrice.editText
        ) { viewModel.setPrice(it) }
        amountListener = ZerosAndLengthInputFilter(
            editText = etAmount.editText
        ) { viewModel.setAmount(it) }
        totalListener = ZerosAndLengthInputFilter(
            editText = etTotal.editText
        ) { viewModel.setTotal(it) }

        // The keyboard's next action goes to the stop-price field only while it is visible,
        // otherwise straight to amount; the caret is placed after the existing text.
        etPrice.setOnEditorActionListener(NextActionListener {
            if (viewModel.stopPriceVisibility.value == true) {
                etStopPrice.requestInputFocus()
                etStopPrice.setInputSelection(etStopPrice.value.length)
            } else {
                etAmount.requestInputFocus()
                etAmount.setInputSelection(etAmount.value.length)
            }
        })
        etStopPrice.setOnEditorActionListener(NextActionListener {
            etAmount.requestInputFocus()
            etAmount.setInputSelection(etAmount.value.length)
        })
        btnPercent25.setOnClickListener(this)
        btnPercent50.setOnClickListener(this)
        btnPercent75.setOnClickListener(this)
        btnPercent100.setOnClickListener(this)
        btnBuySell.setOnClickListener(this)
        tvBalance.setOnClickListener(this)

        // Called before any observer is registered below, so restored values reach the fields on
        // first observation.
        viewModel.restore()

        // Each of these three writes goes through setValueToEditText, so a value coming from the
        // view model does not re-enter setPrice, setAmount or setTotal.
        viewModel.marketPrice.observe(viewLifecycleOwner) {
            priceListener?.let { listener -> setValueToEditText(it, etPrice, listener) }
        }
        viewModel.amount.observe(viewLifecycleOwner) {
            amountListener?.let { listener -> setValueToEditText(it, etAmount, listener) }
        }
        viewModel.total.observe(viewLifecycleOwner) {
            totalListener?.let { listener -> setValueToEditText(it, etTotal, listener) }
        }
        viewModel.percent.observe(viewLifecycleOwner) {
            renderPercent(it)
        }
        // Logged-out users see no balance. A "--" value keeps the label visible but leaves its
        // previous text unchanged. Otherwise the label text is followed by a space and, for
        // example, "1.5 BTC" drawn entirely in the primary colour.
        viewModel.balance.observe(viewLifecycleOwner) { balance ->
            if (!viewModel.userIsLogged) {
                tvBalance.gone()
                return@observe
            }
            tvBalance.visible()
            if (balance == "--") return@observe
            val text = balance + " " + viewModel.balanceCurrency
            val spannable = SpannableString(text)
            spannable.setSpan(
                ForegroundColorSpan(requireContext().color(R.color.primary)),
                0, spannable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            tvBalance.text = getString(R.string.available_short)
            tvBalance.append(" ")
            tvBalance.append(spannable)
        }
        // A "--" commission is written only when the label is still empty, so the placeholder
        // shows once and never overwrites an already displayed fee.
        viewModel.taker.observe(viewLifecycleOwner) { (commission, sum) ->
            if (!viewModel.userIsLogged) {
                tvTaker.gone()
                return@observe
            }
            tvTaker.visible()
            if (commission == "--" && tvTaker.text.isNotEmpty()) return@observe
            tvTaker.text = "${getString(R.string.taker_fee)} ${commission}% ${sum} ${viewModel.quoteCurrency}"
        }
        // Same rule as the taker fee, but the maker fee is also hidden for market orders.
        viewModel.maker.observe(viewLifecycleOwner) { (commission, sum) ->
            if (!viewModel.userIsLogged || viewModel.orderType.isMarket()) {
                tvMaker.gone()
                return@observe
            }
            tvMaker.visible()
            if (commission == "--" && tvMaker.text.isNotEmpty()) return@observe
            tvMaker.text = "${getString(R.string.maker_fee)} ${commission}% ${sum} ${viewModel.quoteCurrency}"
        }
        viewModel.stopPriceVisibility.observe(viewLifecycleOwner) {
            renderStopPrice(it)
        }
        viewModel.priceAvailability.observe(viewLifecycleOwner) {
            etPrice.enable(it)
        }

        // Runs in order: placement analytics, commission analytics, then the success message using
        // the currency the view model recorded for the placed order.
        viewModel.getCreatedOrder().observe(viewLifecycleOwner) { event ->
            event.doOnce { order ->
                sendPlaceOrderEvent(order)
                sendCommissionEvent(order)
                showSuccessOrder(order, viewModel.placedOrderCurrency)
            }
        }
        viewModel.getOrderError().observe(viewLifecycleOwner) {
            it.doOnce { error -> showErrorOrder(error) }
        }
        viewModel.getError().observe(viewLifecycleOwner) {
            if (it.once) showToast(R.string.something_went_wrong)
        }
    }

    /**
     * Showing only restarts the view model. Hiding also detaches all three watchers, and nothing
     * here re-attaches them; that happens only in setValueToEditText when the next value is
     * observed.
     */
    override fun onVisibilityChanged(visible: Boolean) {
        if (screenIsVisible == visible) return
        screenIsVisible = visible

        if (visible) {
            viewModel.start()
        } else {
            viewModel.stop()
            priceListener?.let { etPrice.removeWatcher(it) }
            amountListener?.let { etAmount.removeWatcher(it) }
            totalListener?.let { etTotal.removeWatcher(it) }
            hideKeyboards()
        }
    }

    /**
     * Dispatches on view id. The balance label works as a 100% shortcut but sends its own
     * analytics event instead of the percent event.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            tvBalance.id -> {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.ExchangeClickedAvlbForAmount)
                viewModel.onPercentClicked(100)
            }
            btnPercent25.id -> {
                sendPercentClickEvent(25)
                viewModel.onPercentClicked(25)
            }
            btnPercent50.id -> {
                sendPercentClickEvent(50)
                viewModel.onPercentClicked(50)
            }
            btnPercent75.id -> {
                sendPercentClickEvent(75)
                viewModel.onPercentClicked(75)
            }
            btnPercent100.id -> {
                sendPercentClickEvent(100)
                viewModel.onPercentClicked(100)
            }
            // Only the raw text of price, stop price and amount is submitted; total is not passed.
            // Logged-out users are sent to the login flow instead.
            btnBuySell.id -> {
                if (viewModel.userIsLogged) {
                    hideKeyboards()
                    viewModel.buySellIsClicked(
                        etPrice.value,
                        etStopPrice.value,
                        etAmount.value,
                    )
                    sendBuySellClickEvent()
                } else {
                    Navigation.goForward(LoginRegFragment(), FlowTag.LOGIN)
                }
            }
        }
    }

    /**
     * After the side changes, hints and the button are re-rendered. The amount filter's limit is
     * taken from amountAccuracy; when that is null, the previous limit stays.
     */
    fun changeSide(isBuyOperation: Boolean) {
        viewModel.changeSide(isBuyOperation)
        renderBaseState()

        viewModel.amountAccuracy?.let {
            amountListener?.maxLimit = it.toInt()
        }
    }

    /**
     * Same follow-up as changeSide, after the view model is given the symbol and side.
     */
    fun setup(symbolId: String, isBuyOperation: Boolean) {
        viewModel.setup(symbolId, isBuyOperation)
        renderBaseState()

        viewModel.amountAccuracy?.let {
            amountListener?.maxLimit = it.toInt()
        }
    }

    private fun renderBaseState() {
        val baseCurrency = viewModel.baseCurrency
        val quoteCurrency = viewModel.quoteCurrency

        etPrice.setHint(Hint(getString(R.string.price), quoteCurrency))
        etStopPrice.setHint(Hint(getString(R.string.stop_price), quoteCurrency))
        etAmount.setHint(Hint(getString(R.string.amount), baseCurrency))
        etTotal.setHint(Hint(getString(R.string.total), quoteCurrency))

        if (viewModel.isBuyOperation) {
            btnBuySell.setBackgroundResource(R.drawable.btn_buy_exchange_background)
            btnBuySell.setText(R.string.buy)
        } else {
            btnBuySell.setBackgroundResource(R.drawable.btn_sell_exchange_background)
            btnBuySell.setText(R.string.sell)
        }
    }

    /**
     * All buttons are cleared first, so any value other than 25, 50, 75 or 100 (for example 0)
     * leaves none selected.
     */
    private fun renderPercent(percent: Int) {
        btnPercent25.isSelected = false
        btnPercent50.isSelected = false
        btnPercent75.isSelected = false
        btnPercent100.isSelected = false

        when (percent) {
            25 -> btnPercent25.isSelected = true
            50 -> btnPercent50.isSelected = true
            75 -> btnPercent75.isSelected = true
            100 -> btnPercent100.isSelected = true
        }
    }

    /**
     * The analytics call must come before setOrderType, because it compares the new settings with
     * the view model's current order type.
     */
    override fun orderTypeSettingsIsChanged(orderType: OrderTypeSettings) {
        sendOrderTypeEvent(orderType)
        viewModel.setOrderType(orderType)
    }

    /**
     * A price picked from the order book is copied in only for LIMIT and STOP_LIMIT orders; for
     * every other type it is ignored.
     */
    override fun onPriceClicked(price: String) {
        if (viewModel.orderType.type == Order.Type.LIMIT || viewModel.orderType.type == Order.Type.STOP_LIMIT) {
            etPrice.value = price
        }
    }

    /**
     * Starts or stops the view model on connectivity changes; screenIsVisible is neither checked
     * nor changed here.
     */
    override fun onNetworkChanged(connected: Boolean) {
        if (connected) viewModel.start() else viewModel.stop()
    }

    /**
     * The symbol is built as base, slash, quote, for example "BTC/USDT", and this screen is
     * replaced by the reports screen in the orders flow.
     */
    override fun openActiveOrders(forPosition: Boolean) {
        AnalyticsManager.sendEvent(AnalyticsManager.Event.ExchangeActiveOrdersClicked)
        val symbol = viewModel.baseCurrency + "/" + viewModel.quoteCurrency
        val fragment = ReportsFragment.getInstance(symbol, false)
        Navigation.replaceMyself(fragment, FlowTag.ORDERS)
    }

    /**
     * Every visibility change also overwrites the stop-price field with the view model's current
     * market price.
     */
    private fun renderStopPrice(isVisible: Boolean) {
        if (isVisible) {
            etStopPrice?.visible()
        } else {
            etStopPrice?.gone()
        }
        etStopPrice.value = viewModel.getCurrentMarketPrice()
    }

    // The watcher is detached while the value is set so the change is not reported back to the view model
    private fun setValueToEditText(value: String, editText: ExchangeEditText?, listener: TextWatcher) {
        editText?.findViewById<AppCompatEditText>(R.id.input)?.removeTextChangedListener(listener)
        // A non-numeric or zero value is shown as "0.0": "abc" and "0.000" both become "0.0",
        // while "12.5" is kept as is.
        editText?.value = if (value.toDoubleOrNull() == null || value.toDoubleOrNull() == 0.0) {
            "0.0"
        } else {
            value
        }
        editText?.findViewById<AppCompatEditText>(R.id.input)?.addTextChangedListener(listener)
    }

    private fun hideKeyboards() {
        etPrice.hideKeyboard()
        etStopPrice.hideKeyboard()
        etAmount.hideKeyboard()
    }

    /**
     * An event is sent only when switching between market and non-market types; for example,
     * switching LIMIT to STOP_LIMIT sends nothing.
     */
    private fun sendOrderTypeEvent(orderType: OrderTypeSettings) {
        if (viewModel.orderType.isMarket() != orderType.isMarket()) {
            if (orderType.isMarket()) {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.ExchangePopupMarketClicked)
            } else {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.ExchangePopupLimitClicked)
            }
        }
    }

    private fun sendPercentClickEvent(percent: Int) {
        AnalyticsManager.sendEvent(AnalyticsManager.Event.ExchangeMainPercents, percent.toString())
    }

    /**
     * LIMIT and STOP_LIMIT count as limit clicks; every other order type counts as a market click.
     */
    private fun sendBuySellClickEvent() {
        val event = when (viewModel.isBuyOperation) {
            true -> {
                when (viewModel.orderType.type) {
                    Order.Type.LIMIT, Order.Type.STOP_LIMIT -> AnalyticsManager.Event.ExchangeBuyLimitClicked
                    else -> AnalyticsManager.Event.ExchangeBuyMarketClicked
                }
            }
            false -> {
                when (viewModel.orderType.type) {
                    Order.Type.LIMIT, Order.Type.STOP_LIMIT -> AnalyticsManager.Event.ExchangeSellLimitClicked
                    else -> AnalyticsManager.Event.ExchangeSellMarketClicked
                }
            }
        }
        AnalyticsManager.sendEvent(event)
    }

    internal fun sendPlaceOrderEvent(order: Order) {
        AnalyticsManager.sendEvent(
            AnalyticsManager.Event.SuccessfulOrderPlacement,
            bundleOf("ORDER_SIDE" to order.side.name)
        )
    }

    /**
     * The order quantity is converted from balanceCurrency to USD, then set to 11 decimals rounded
     * up. A symbol missing from the cache gives quantityIncrement and tickSize of 1.0 each.
     */
    internal fun sendCommissionEvent(order: Order) {
        val quantity = BigDecimal(RXCache.calcEstimatedForBalanceDouble(
            viewModel.balanceCurrency, order.quantity.toDouble(), "USD", ))
            .setScale(11, RoundingMode.UP)
        val symbol = RXCache.getSymbol(order.symbol)
        val quantityIncrement = symbol?.quantityIncrement ?: 1.0
        val quantityIncrementBigDecimal = quantityIncrement.toBigDecimal()
        val tickSize = symbol?.tickSize ?: 1.0
        val tickSizeBigDecimal = tickSize.toBigDecimal()
        // The scale comes from Formatter.getNumberAfterDot applied to the product of increment and
        // tick size, for example 0.001 × 0.01 = 0.00001.
        val multiplyQuantityIncrementAndTickSize = quantityIncrementBigDecimal.multiply(tickSizeBigDecimal)
        val scale = Formatter.getNumberAfterDot(multiplyQuantityIncrementAndTickSize)

        // Orders with a null price, and symbols without a fee currency name, send no commission
        // event at all.
        order.price?.let {
            // Price times quantity is computed in double before rounding half-up to that scale,
            // for example 20000 × 0.5 = 10000.
            val orderPrice = (it.toDouble() * order.quantity.toDouble()).toBigDecimal()
                .setScale(scale, RoundingMode.HALF_UP)
            val commissionString = viewModel.taker.value?.percent?.toBigDecimalOrNull()
            val feeCurrencyName = symbol?.feeCurrencyName ?: return@let
            // The fee is the order value times the taker commission percentage divided by 100, with
            // zero used when it is missing or not numeric, such as "--".
            val commission = (orderPrice * (commissionString ?: BigDecimal.ZERO)).movePointLeft(2).toDouble()
            // With an order value of 10000 and a taker commission of "0.1", the fee is 10. It is
            // converted from the fee currency to USD and set to 11 decimals rounded up.
            val commissionInUsd = BigDecimal(RXCache.calcEstimatedForBalanceDouble(feeCurrencyName, commission, "USD"))
                .setScale(11, RoundingMode.UP)

            // Both amounts are sent as plain strings, which never use exponent notation, and the
            // event is tagged "EXCHANGE".
            AnalyticsManager.sendEvent(
                AnalyticsManager.Event.Commission,
                quantity.toPlainString(),
                commissionInUsd.toPlainString(),
                "EXCHANGE"
            )
        }
    }
}
