/*
 * Binds a margin buy/sell order form to a BuySellViewModel resolved through Koin. Price and amount
 * edits flow into the view model through ZerosAndLengthInputFilter watchers, and view-model
 * LiveData flows back into the fields, totals, balance, percent buttons and stop-price row.
 * Visibility and network callbacks start and stop the view model. setup must run with a symbol
 * before the labels and amount precision reflect that symbol, and order-book price taps fill the
 * price field only for limit-style orders.
 */
package mob.exchange.tech.conn.ui.fragments.trades.buy_sell.margin

import android.os.Bundle
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager

import kotlinx.android.synthetic.main.fragment_buy_sell_margin.*

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.network.sockets.datasource.NetworkListener
import mob.exchange.tech.conn.data.network.sockets.dto.response.order.Order
import mob.exchange.tech.conn.di.BuySellViewModelTag
import mob.exchange.tech.conn.domain.models.order.OrderTypeSettings
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.navigation.flow.FlowTag
import mob.exchange.tech.conn.navigation.listeners.VisibilityListener
import mob.exchange.tech.conn.ui.fragments.auth.login_signup.LoginRegFragment
import mob.exchange.tech.conn.ui.fragments.reports.ReportsFragment
import mob.exchange.tech.conn.ui.fragments.reports.filter.FilterData
import mob.exchange.tech.conn.ui.fragments.trades.OrderTypeSettingsDialog
import mob.exchange.tech.conn.ui.fragments.trades.buy_sell.BuySellFragment
import mob.exchange.tech.conn.ui.fragments.trades.buy_sell.BuySellViewModel
import mob.exchange.tech.conn.ui.fragments.trades.buy_sell.Commission
import mob.exchange.tech.conn.ui.fragments.trades.margin.orderbook.OrderBookPriceClickListener
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.extensions.addRipple
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.hideKeyboard
import mob.exchange.tech.conn.utils.extensions.showToast
import mob.exchange.tech.conn.utils.extensions.visible
import mob.exchange.tech.conn.utils.inputlistener.NextActionListener
import mob.exchange.tech.conn.utils.inputlistener.ZerosAndLengthInputFilter

import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.qualifier.named

open class MarginBuySellFragment(layoutId: Int = R.layout.fragment_buy_sell_margin) :
		BuySellFragment(layoutId), VisibilityListener,
		View.OnClickListener,
		OrderTypeSettingsDialog.OrderTypeSettingsListener,
		OrderBookPriceClickListener,
		NetworkListener {

	/**
	 * Text watchers that forward typed amount and price to the view model; both stay null until
	 * onViewCreated, so anything using them earlier is skipped.
	 */
	private var amountListener: ZerosAndLengthInputFilter? = null
	private var priceListener: ZerosAndLengthInputFilter? = null

	/**
	 * Resolved lazily with the MARGIN qualifier and left open so a subclass can supply a different
	 * view model instance.
	 */
	open val viewModel: BuySellViewModel by lazy {
		getViewModel<BuySellViewModel>(named(BuySellViewModelTag.MARGIN.value))
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		priceListener = ZerosAndLengthInputFilter(editText = etPrice) {
			viewModel.setPrice(it)
		}
		amountListener = ZerosAndLengthInputFilter(editText = etAmount) {
			viewModel.setAmount(it)
		}
		// The keyboard Next action goes to the stop price when that row is shown, otherwise to
		// amount, with the cursor at the end of the existing text.
		etPrice.setOnEditorActionListener(NextActionListener {
			if (viewModel.stopPriceVisibility.value == true) {
				etStopPrice.requestFocus()
				etStopPrice.setSelection(etStopPrice.text?.length ?: 0)
			} else {
				etAmount.requestFocus()
				etAmount.setSelection(etAmount.text?.length ?: 0)
			}
		})
		etStopPrice.setOnEditorActionListener(NextActionListener {
			etAmount.requestFocus()
			etAmount.setSelection(etAmount.text?.length ?: 0)
		})
		btnPercent25.setOnClickListener(this)
		btnPercent50.setOnClickListener(this)
		btnPercent75.setOnClickListener(this)
		btnPercent100.setOnClickListener(this)
		btnFeeInfo.setOnClickListener(this)
		btnBuySell.setOnClickListener(this)
		viewModel.marketPrice.observe(viewLifecycleOwner) {
			// If the watcher is not yet created the emission is dropped rather than writing text
			// without detaching a watcher.
			setValueToEditText(it, etPrice, priceListener ?: return@observe)
		}
		viewModel.amount.observe(viewLifecycleOwner) {
			setValueToEditText(it, etAmount, amountListener ?: return@observe)
		}
		viewModel.total.observe(viewLifecycleOwner) { total ->
			tvTotal.text = "$total ${Formatter.removePerp(viewModel.quoteCurrency)}"
		}
		viewModel.percent.observe(viewLifecycleOwner) { percent ->
			renderPercent(percent)
		}
		viewModel.balance.observe(viewLifecycleOwner) { balance ->
			tvBalance.text = "$balance ${viewModel.balanceCurrency}"
		}
		viewModel.stopPriceVisibility.observe(viewLifecycleOwner) { isVisible ->
			renderStopPrice(isVisible)
		}
		// A disabled price field is also dimmed to half opacity so its state is visible.
		viewModel.priceAvailability.observe(viewLifecycleOwner) { isAvailable ->
			etPrice.isEnabled = isAvailable
			if (isAvailable) {
				etPrice.alpha = 1f
			} else {
				etPrice.alpha = 0.5f
			}
		}
		viewModel.getCreatedOrder().observe(viewLifecycleOwner) {
			it.doOnce { order ->
				showSuccessOrder(order, viewModel.placedOrderCurrency)
			}
		}
		viewModel.getOrderError().observe(viewLifecycleOwner) {
			it.doOnce { error ->
				showErrorOrder(error)
			}
		}
		// The toast is shown only when the error's once flag is true.
		viewModel.getError().observe(viewLifecycleOwner) { error ->
			if (error.once) {
				showToast(R.string.something_went_wrong)
			}
		}
	}

	/**
	 * When hidden, the watchers are detached and are only reattached by setValueToEditText when
	 * marketPrice or amount next emits.
	 */
	override fun onVisibilityChanged(visible: Boolean) {
		if (visible) {
			viewModel.start()
		} else {
			viewModel.stop()
			priceListener?.let { etPrice.removeTextChangedListener(it) }
			amountListener?.let { etAmount.removeTextChangedListener(it) }
			hideKeyboards()
		}
	}

	/**
	 * Only regaining the connection restarts the view model; losing it does nothing here.
	 */
	override fun onNetworkChanged(connected: Boolean) {
		if (connected) {
			viewModel.start()
		}
	}

	/**
	 * Percent buttons pass 25, 50, 75 or 100 to the view model, and the highlighted button comes
	 * back through the percent LiveData and renderPercent.
	 */
	override fun onClick(view: View?) {
		when (view?.id) {
			mob.exchange.tech.conn.R.id.btnPercent25 -> viewModel.onPercentClicked(25)
			mob.exchange.tech.conn.R.id.btnPercent50 -> viewModel.onPercentClicked(50)
			mob.exchange.tech.conn.R.id.btnPercent75 -> viewModel.onPercentClicked(75)
			mob.exchange.tech.conn.R.id.btnPercent100 -> viewModel.onPercentClicked(100)
			mob.exchange.tech.conn.R.id.btnFeeInfo -> showFees()
			// Raw field text is passed unparsed, so validation is left to buySellIsClicked;
			// logged-out users are sent to login instead.
			mob.exchange.tech.conn.R.id.btnBuySell -> {
				if (viewModel.userIsLogged) {
					hideKeyboards()
					val price = etPrice.text.toString()
					val stopPrice = etStopPrice.text.toString()
					val amount = etAmount.text.toString()
					viewModel.buySellIsClicked(price, stopPrice, amount)
				} else {
					Navigation.goForward(LoginRegFragment(), FlowTag.LOGIN)
				}
			}
		}
	}

	override fun orderTypeSettingsIsChanged(orderType: OrderTypeSettings) {
		viewModel.setOrderType(orderType)
	}

	/**
	 * A tapped order-book price fills the field only for LIMIT and STOP_LIMIT; any other order
	 * type ignores the tap.
	 */
	override fun onPriceClicked(price: String) {
		when (viewModel.orderType.type) {
			Order.Type.LIMIT, Order.Type.STOP_LIMIT -> {
				etPrice.setText(price)
			}
			else -> {

			}
		}
	}

	override fun openActiveOrders(forPosition: Boolean) {
		AnalyticsManager.sendEvent(AnalyticsManager.Event.ExchangeActiveOrdersClicked)
		// For base "BTC" and a stripped quote "USD" this yields "BTC/USD"; the report filter is
		// FUTURES or MARGIN depending on isFuturesSymbol.
		val currencyPair = viewModel.baseCurrency + "/" + Formatter.removePerp(viewModel.quoteCurrency)
		val instance = ReportsFragment.getInstance(currencyPair, forPosition,
			if (viewModel.isFuturesSymbol)
				FilterData.Trades.FUTURES
			else FilterData.Trades.MARGIN
		)
		Navigation.replaceMyself(instance, FlowTag.ORDERS)
	}

	/**
	 * The view model must be set up first, because renderBaseState and amountAccuracy read the
	 * symbol data it stores; the precision cap is applied only when accuracy is known and the
	 * amount watcher exists.
	 */
	fun setup(symbolId: String, isBuyOperation: Boolean) {
		viewModel.setup(symbolId, isBuyOperation)
		renderBaseState()
		val accuracy = viewModel.amountAccuracy?.toInt()
		if (accuracy != null) {
			amountListener?.maxLimit = accuracy
		}
	}

	/**
	 * Only stops the view model; watchers and field contents are left as they are.
	 */
	fun clear() {
		viewModel.stop()
	}

	/**
	 * Buy uses the positive background and buy strings, and sell uses the negative ones; amount is
	 * labelled in base currency, while price and stop price are labelled in quote currency.
	 */
	private fun renderBaseState() {
		val baseCurrency = viewModel.baseCurrency
		val quoteCurrency = Formatter.removePerp(viewModel.quoteCurrency)
		if (viewModel.isBuyOperation) {
			tvType.text = requireContext().getString(R.string.buy)
			etAmount.setHint(R.string.buy_amount)
			btnBuySell.text = requireContext().getString(
				R.string.buy_action, baseCurrency
			)
			btnBuySell.background = ContextCompat.getDrawable(
				requireContext(), R.drawable.bg_positive_r4
			)
		} else {
			tvType.text = requireContext().getString(R.string.sell)
			etAmount.setHint(R.string.sell_amount)
			btnBuySell.text = requireContext().getString(
				R.string.sell_action, baseCurrency
			)
			btnBuySell.background = ContextCompat.getDrawable(
				requireContext(), R.drawable.bg_negative_r4
			)
		}
		btnBuySell.addRipple(defHighlightColor = true)
		tvCurrencyAmount.text = baseCurrency
		tvCurrencyPrice.text = quoteCurrency
		tvCurrencyStopPrice.text = quoteCurrency
	}

	/**
	 * All four buttons are cleared first, so any value other than 25, 50, 75 or 100 (for example
	 * 0) leaves none selected.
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
	 * The delayed transition runs only when the root view is a LinearLayout, and the listed
	 * containers' children are excluded from it. Every call, shown or hidden, also resets the
	 * stop-price field to the current market price.
	 */
	private fun renderStopPrice(isVisible: Boolean) {
		val root = (view as? LinearLayout)
		if (root != null) {
			TransitionManager.beginDelayedTransition(root,
				AutoTransition().apply {
					excludeChildren(containerPrice, true)
					excludeChildren(containerAmount, true)
					excludeChildren(containerAvlb, true)
					excludeChildren(containerTotal, true)
					excludeChildren(btnBuySell, true)
				}
			)
		}
		val buyOperation = viewModel.isBuyOperation
		if (isVisible) {
			containerStopPrice.visible()
			tvType.text = getString(
				if (buyOperation) R.string.buy_and_stop_price
				else R.string.sell_and_stop_price
			)
		} else {
			containerStopPrice.gone()
			tvType.text = getString(
				if (buyOperation) R.string.buy
				else R.string.sell
			)
		}
		//stop price
		etStopPrice.setText(viewModel.getCurrentMarketPrice())
	}


	private fun setValueToEditText(
		value: String,
		editText: EditText?,
		listener: TextWatcher
	) {
		// "0" becomes "0.0", non-numeric input such as "" or "abc" becomes empty, and anything
		// that parses as a double, such as "12.5" or "0.00", is kept as is.
		var result = when (value) {
			"0" -> "0.0"
			else -> {
				if (value.toDoubleOrNull() == null) {
					""
				} else {
					value
				}
			}
		}
		// The watcher is removed before setText and re-added after it, so the programmatic write
		// is not sent back to setPrice or setAmount; the cursor is placed at the end.
		editText?.apply {
			removeTextChangedListener(listener)
			setText(result)
			setSelection(result.length)
			addTextChangedListener(listener)
		}
	}

	/**
	 * Missing taker or maker values fall back to a default Commission, destructured as amount then
	 * currency, and then passed to the dialog as currency then amount.
	 */
	private fun showFees() {
		val taker = viewModel.taker.value ?: Commission()
		val (takerAmount, takerFeeCurrency) = taker
		val maker = viewModel.maker.value ?: Commission()
		val (makerAmount, makerFeeCurrency) = maker
		FeeBottomSheetDialog.getInstance(
			takerFeeCurrency, takerAmount, makerFeeCurrency, makerAmount,
			Formatter.removePerp(viewModel.quoteCurrency)
		).show(childFragmentManager, "")
	}

	/**
	 * All three fields are cleared of the keyboard because any of them may hold focus.
	 */
	private fun hideKeyboards() {
		etPrice.hideKeyboard()
		etStopPrice.hideKeyboard()
		etAmount.hideKeyboard()
	}
}
