/*
 * Builds the margin trading screen: it hosts an order book and separate buy and sell forms as
 * child fragments, and fills the header from a MarginExchangeViewModel. The child fragments are
 * looked up by container id each time they are needed. The view model's LiveData drive the price,
 * the order type label, the favourite icon, the margin balance and a position panel that animates
 * in and out. Price taps in the order book, order type choices from the dialog, and visibility and
 * network changes are passed on to the buy and sell forms. onResume and onPause start and stop the
 * view model through onVisibilityChanged.
 */
package mob.exchange.tech.conn.ui.fragments.trades.margin

import android.animation.ValueAnimator
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import java.util.Date
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.network.sockets.datasource.NetworkListener
import mob.exchange.tech.conn.data.network.sockets.dto.response.order.Order
import mob.exchange.tech.conn.domain.models.margin.MarginPair
import mob.exchange.tech.conn.domain.models.order.OrderTypeSettings
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.navigation.flow.FlowTag
import mob.exchange.tech.conn.navigation.listeners.VisibilityListener
import mob.exchange.tech.conn.ui.fragments.auth.login_signup.LoginRegFragment
import mob.exchange.tech.conn.ui.fragments.charts.symboldetail.SymbolDetailFragment
import mob.exchange.tech.conn.ui.fragments.deposit.DepositFragment
import mob.exchange.tech.conn.ui.fragments.margin.transfer.TransferMarginFragment
import mob.exchange.tech.conn.ui.fragments.markets.MarketsFragment
import mob.exchange.tech.conn.ui.fragments.markets.MarketsRouter
import mob.exchange.tech.conn.ui.fragments.trades.OrderTypeSettingsDialog
import mob.exchange.tech.conn.ui.fragments.trades.buy_sell.margin.MarginBuySellFragment
import mob.exchange.tech.conn.ui.fragments.trades.margin.orderbook.OrderBookExchangeFragment
import mob.exchange.tech.conn.ui.fragments.trades.margin.orderbook.OrderBookPriceClickListener
import mob.exchange.tech.conn.ui.fragments.trades.margin.position.MarginPositionFragment
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.extensions.addRipple
import mob.exchange.tech.conn.utils.extensions.color
import mob.exchange.tech.conn.utils.extensions.dip
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.showToast
import mob.exchange.tech.conn.utils.extensions.visible
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Acts as the listener for order book price taps, order type dialog results, view clicks, network
 * changes and visibility changes, so every event reaches the child forms through this class.
 */
class MarginExchangeFragment : Fragment(R.layout.fragment_margin_exchange), VisibilityListener,
    NetworkListener,
    OrderBookPriceClickListener, View.OnClickListener,
    OrderTypeSettingsDialog.OrderTypeSettingsListener {


    companion object {
        /**
         * Stores the symbol under the "symbol" key, which is the key symbolId reads back.
         */
        fun newInstance(symbolId: String): MarginExchangeFragment {
            val fragment = MarginExchangeFragment()
            val bundle = Bundle()
            bundle.putString("symbol", symbolId)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Guards the show and hide animations so that a repeated LiveData value with the same state
     * does not start a second animation or add the position fragment twice.
     */
    private var positionIsVisible = false
    /**
     * Read once on first access; when there are no arguments or no "symbol" entry, "BTCUSDT" is
     * used.
     */
    private val symbolId by lazy { this.arguments?.getString("symbol") ?: "BTCUSDT" }
    /**
     * Built at first access with the order type current at that moment, or a default
     * OrderTypeSettings when none is set yet; the same instance is shown on every later click.
     */
    private val orderTypeDialog by lazy {
        OrderTypeSettingsDialog.newInstance(
            viewModel.orderType.value ?: OrderTypeSettings()
        )
    }
    private val viewModel: MarginExchangeViewModel by viewModel()

    /**
     * Returns null when this fragment is not added or the container holds another type, so callers
     * using ?. skip the call.
     */
    private fun getOrderBookFragment(): OrderBookExchangeFragment? {
        return (if (isAdded) childFragmentManager.findFragmentById(R.id.fragmentOrderBook) else null) as? OrderBookExchangeFragment
    }

    private fun getBuyFragment(): MarginBuySellFragment? {
        return (if (isAdded) childFragmentManager.findFragmentById(R.id.fragmentBuy) else null) as? MarginBuySellFragment
    }

    private fun getSellFragment(): MarginBuySellFragment? {
        return (if (isAdded) childFragmentManager.findFragmentById(R.id.fragmentSell) else null) as? MarginBuySellFragment
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Must run first, since viewModel.symbol is read a few lines below and the observers
        // depend on the symbol.
        viewModel.setSymbolId(symbolId)

        // Reads tradingAvailable once, at view creation; nothing in this class calls it again.
        setupTradingAvailable()
        requireView().findViewById<AppCompatTextView>(R.id.tvTradingNotAvailableTitle).text =
            String.format(
                getString(R.string.symbol_not_available_for_trading_title),
                Formatter.removePerp(viewModel.symbol)
            )
        // Shows the action button inside both the buy and the sell forms.
        getBuyFragment()?.requireView()?.findViewById<TextView>(R.id.btnBuySell)?.visibility =
            View.VISIBLE
        getSellFragment()?.requireView()?.findViewById<TextView>(R.id.btnBuySell)?.visibility =
            View.VISIBLE
        requireView().findViewById<TextView>(R.id.btnSelectSymbol).text = viewModel.symbol
        requireView().findViewById<TextView>(R.id.btnSelectSymbol).addRipple(R.color.positive)

        requireView().findViewById<AppCompatImageView>(R.id.btnGoToCharts)
            .setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.btnSelectSymbol).setOnClickListener(this)
        requireView().findViewById<AppCompatImageView>(R.id.btnAddToFavorite)
            .setOnClickListener(this)
        requireView().findViewById<FrameLayout>(R.id.btnOrderType).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.btnAddMargin).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.btnMargin).addRipple(R.color.positive)
        requireView().findViewById<TextView>(R.id.btnMargin).setOnClickListener(this)

        // Each new price is passed to the order book.
        viewModel.price.observe(viewLifecycleOwner) { price ->
            getOrderBookFragment()?.setPrice(price)
        }

        // Only values above zero get a "+" and the positive colour; 2.5 shows "+2.5%", while 0.0
        // shows "0.0%" and -1.2 shows "-1.2%", both in the negative colour.
        viewModel.priceChanging.observe(viewLifecycleOwner) { value ->
            if (value > 0.0) {
                requireView().findViewById<TextView>(R.id.tvPriceChange).text = "+${value}%"
                requireView().findViewById<TextView>(R.id.tvPriceChange)
                    .setTextColor(requireContext().color(R.color.positive))
            } else {
                requireView().findViewById<TextView>(R.id.tvPriceChange).text = "$value%"
                requireView().findViewById<TextView>(R.id.tvPriceChange)
                    .setTextColor(requireContext().color(R.color.negative))
            }
        }

        // Updates the label and sends the new settings to both forms; the dialog result reaches
        // this observer through orderTypeSettingsIsChanged and setOrderType.
        viewModel.orderType.observe(viewLifecycleOwner) { orderType ->
            setOrderTypeText(orderType)
            getBuyFragment()?.orderTypeSettingsIsChanged(orderType)
            getSellFragment()?.orderTypeSettingsIsChanged(orderType)
        }

        viewModel.favorite.observe(viewLifecycleOwner) { isFavorite ->
            requireView().findViewById<AppCompatImageView>(R.id.btnAddToFavorite).setImageResource(if (isFavorite) R.drawable.ic_favorite_true else R.drawable.ic_favorite_false)
        }

        // true runs the expand animation and false runs the collapse; positionIsVisible makes
        // repeated values no-ops.
        viewModel.positionVisibility.observe(viewLifecycleOwner) {
            if (it) showPositionFragment()
            else hidePositionFragment()
        }
        // The balance text and the add-margin button both depend on whether marginBalance is above
        // zero.
        viewModel.marginPair.observe(viewLifecycleOwner) {
            setMarginBalance(it)
            changeMarginButtonVisibility(it)
        }

        // A toast is shown only when the action's once flag is true.
        viewModel.error.observe(viewLifecycleOwner) { action ->
            if (action.once) showToast(R.string.something_went_wrong)
        }
    }

    /**
     * Chart, search and order type taps send an analytics event before acting; the favourite tap
     * only notifies the view model.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.btnGoToCharts -> {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.ExchangeMarginCharts)
                openChartsFragment()
            }
            R.id.btnSelectSymbol -> {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.ExchangeMarginSearch)
                openMarketsFragment()
            }
            R.id.btnAddToFavorite -> {
                viewModel.favoriteIsClicked()
            }
            R.id.btnOrderType -> {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.ExchangeMarginOrderType)
                orderTypeDialog.show(childFragmentManager)
            }
            // Users who are not logged in are sent to the login flow instead of the transfer
            // screen.
            R.id.btnMargin -> {
                if (viewModel.userIsLogged) {
                    openTransferMarginFragment()
                } else {
                    Navigation.goForward(LoginRegFragment(), FlowTag.LOGIN)
                }
            }
            // For a logged-in user, a trading balance above zero opens the transfer screen; zero,
            // a negative value or no value (treated as 0.0) opens the deposit screen instead.
            R.id.btnAddMargin -> {
                if (viewModel.userIsLogged) {
                    val margin = viewModel.tradingBalance.value ?: 0.0
                    if (margin > 0.0) {
                        openTransferMarginFragment()
                    } else {
                        openDepositFragment()
                    }
                } else {
                    Navigation.goForward(LoginRegFragment(), FlowTag.LOGIN)
                }
            }
        }
    }

    /**
     * Called by the order type dialog; the observer on viewModel.orderType then applies the change
     * to the label and the forms.
     */
    override fun orderTypeSettingsIsChanged(orderType: OrderTypeSettings) {
        viewModel.setOrderType(orderType)
    }


    /**
     * Resume and pause act as visibility changes, so leaving the screen stops the view model and
     * the children.
     */
    override fun onResume() {
        super.onResume()
        onVisibilityChanged(true)
    }

    override fun onPause() {
        super.onPause()
        onVisibilityChanged(false)
    }

    /**
     * The effective flag is true only if both the argument and Fragment.isVisible are true; for
     * example, onResume while the fragment is hidden passes false, so the children are hidden and
     * the view model is stopped.
     */
    override fun onVisibilityChanged(isVisible: Boolean) {
        if (isAdded) {
            val visible = isVisible && this.isVisible
            getOrderBookFragment()?.onVisibilityChanged(visible)
            getBuyFragment()?.onVisibilityChanged(visible)
            getSellFragment()?.onVisibilityChanged(visible)
            if (visible) viewModel.start()
            else viewModel.stop()
        }
    }

    /**
     * Only the buy and sell forms receive network state; the order book does not.
     */
    override fun onNetworkChanged(isNetworkConnected: Boolean) {
        if (isAdded) {
            getBuyFragment()?.onNetworkChanged(isNetworkConnected)
            getSellFragment()?.onNetworkChanged(isNetworkConnected)
        }
    }

    /**
     * A price tapped in the order book is copied into both forms.
     */
    override fun onPriceClicked(price: String) {
        getBuyFragment()?.onPriceClicked(price)
        getSellFragment()?.onPriceClicked(price)
    }

    /**
     * When trading is not available, all three children are cleared instead of set up, and the
     * overlay group is shown; INVISIBLE keeps the group's layout space when it is hidden.
     */
    private fun setupTradingAvailable() {
        val tradingAvailable = viewModel.tradingAvailable.value ?: false

        if (tradingAvailable) {
            getOrderBookFragment()?.setSymbol(symbolId)
            getBuyFragment()?.setup(symbolId, true)
            getSellFragment()?.setup(symbolId, false)
        } else {
            getOrderBookFragment()?.clear()
            getBuyFragment()?.clear()
            getSellFragment()?.clear()
        }

        requireView().findViewById<Group>(R.id.groupTradingNotAvailable).visibility =
            if (tradingAvailable) View.INVISIBLE else View.VISIBLE
    }

    private fun setOrderTypeText(orderType: OrderTypeSettings) {
        // Stop-market shares the market label and stop-limit shares the limit label; the when
        // covers each Order.Type without an else.
        val baseType = when (orderType.type) {
            Order.Type.MARKET, Order.Type.STOP_MARKET -> {
                getString(R.string.order_market)
            }
            Order.Type.LIMIT, Order.Type.STOP_LIMIT -> {
                getString(R.string.order_limit)
            }
        }
        // Post-only is added as a suffix, for example "Limit - Post only".
        val typeString = if (orderType.postOnly) {
            baseType + " - " + getString(R.string.post_only)
        } else {
            baseType
        }
        requireView().findViewById<TextView>(R.id.tvOrderType).text = typeString

        // Market types show no time-in-force text; the other types map each TimeInForce to a
        // string, and GTD adds the date built from expireTime as epoch milliseconds.
        if (orderType.type == Order.Type.MARKET || orderType.type == Order.Type.STOP_MARKET) {
            requireView().findViewById<TextView>(R.id.tvTimeInForce).text = ""
        } else {
            val text = when (orderType.timeInForce) {
                Order.TimeInForce.GTC -> getString(R.string.gtc)
                Order.TimeInForce.IOC -> getString(R.string.ioc)
                Order.TimeInForce.FOK -> getString(R.string.fok)
                Order.TimeInForce.DAY -> getString(R.string.u_day)
                Order.TimeInForce.GTD -> getString(R.string.gtdt_odred, Formatter.dateOrderFragment(Date(orderType.expireTime)))
            }
            requireView().findViewById<TextView>(R.id.tvTimeInForce).text = text
        }
    }

    /**
     * Grows the container from 0 to 24 dp. On the final frame it switches to WRAP_CONTENT with a
     * 24 dp minimum height so the position content can size itself, and only then adds
     * MarginPositionFragment.
     */
    private fun showPositionFragment() {
        if (positionIsVisible) return
        positionIsVisible = true

        val maxHeight = 24.dip()

        val animator = ValueAnimator.ofInt(0, maxHeight).apply {
            addUpdateListener { value ->
                if (view == null) return@addUpdateListener
                val currentHeight = value.animatedValue as Int

                requireView().findViewById<FrameLayout>(R.id.marginPositionContainer)?.apply {
                    val params = layoutParams
                    params.height = currentHeight
                    layoutParams = params
                }


                // ValueAnimator delivers its end value on the last frame, so this branch runs once
                // at the end of the animation.
                if (currentHeight == maxHeight) {
                    requireView().findViewById<FrameLayout>(R.id.marginPositionContainer)?.apply {
                        minimumHeight = currentHeight
                        val params = layoutParams
                        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                        layoutParams = params
                    }
                    // An IllegalStateException from the transaction, such as committing after
                    // state is saved, is printed and the fragment is not added.
                    try {
                        childFragmentManager.beginTransaction().apply {
                            setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            add(R.id.marginPositionContainer, MarginPositionFragment.newInstance(symbolId))
                            commit()
                        }
                    } catch (e: IllegalStateException) {
                        e.printStackTrace()
                    }
                }
            }
        }

        animator.start()
    }

    /**
     * Shrinks the container from its measured height to 0. Content is hidden at once with alpha 0,
     * and at height 0 the alpha is restored and any fragment in the container is removed.
     */
    private fun hidePositionFragment() {
        if (!positionIsVisible) return
        positionIsVisible = false

        val currentHeight = requireView().findViewById<FrameLayout>(R.id.marginPositionContainer).height

        requireView().findViewById<FrameLayout>(R.id.marginPositionContainer).alpha = 0f
        val hideAnimator = ValueAnimator.ofInt(currentHeight, 0).apply {
            addUpdateListener { value ->
                if (view == null) return@addUpdateListener
                val currentHeight = value.animatedValue as Int

                requireView().findViewById<FrameLayout>(R.id.marginPositionContainer)?.apply {
                    val params = layoutParams
                    params.height = currentHeight
                    layoutParams = params
                }


                // Alpha is reset here so the next show animation starts with visible content.
                if (currentHeight == 0) {
                    requireView().findViewById<FrameLayout>(R.id.marginPositionContainer).alpha = 1f
                    try {
                        childFragmentManager.findFragmentById(R.id.marginPositionContainer)?.let { fragment ->
                            childFragmentManager.beginTransaction().apply {
                                setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                                remove(fragment)
                                commit()
                            }
                        }
                    } catch (e: IllegalStateException) {
                        e.printStackTrace()
                    }
                }
            }
        }
        hideAnimator.start()
    }

    private fun setMarginBalance(marginPair: MarginPair) {
        if (marginPair.marginBalance.toDouble() > 0.0) {
            requireView().findViewById<TextView>(R.id.tvMarginValue).text =
                String.format("%s %s", marginPair.marginBalance, marginPair.quoteCurrency)
            requireView().findViewById<TextView>(R.id.tvLeverage).visible()
            requireView().findViewById<TextView>(R.id.tvLeverage).text =
                String.format("×%s", marginPair.leverage)
        } else {
            requireView().findViewById<TextView>(R.id.tvMarginValue).text = "0"
            requireView().findViewById<TextView>(R.id.tvLeverage).gone()
        }
    }

    /**
     * The add-margin button shows only when there is no positive margin balance, the opposite of
     * the leverage label.
     */
    private fun changeMarginButtonVisibility(marginPair: MarginPair) {
        if (marginPair.marginBalance.toDouble() > 0.0) {
            requireView().findViewById<TextView>(R.id.btnAddMargin).gone()
        } else {
            requireView().findViewById<TextView>(R.id.btnAddMargin).visible()
        }
    }

    private fun openChartsFragment() {
        // The detail screen receives the symbol and "ExchangeFragment" as its parent key.
        val fragment = SymbolDetailFragment().apply {
            arguments = Bundle().apply {
                putString("symbol", symbolId)
                putString("parent", "ExchangeFragment")
            }
        }
        Navigation.goForward(fragment)
    }

    private fun openMarketsFragment() {
        // Replaces this screen instead of pushing on top of it, opening markets with the margin
        // exchange as its target and futures turned off.
        Navigation.replaceMyself(
            MarketsFragment.getInstance(
                goTo = MarketsRouter.TargetScreen.ExchangeMargin,
                isFutures = false
            )
        )
    }

    private fun openTransferMarginFragment() {
        AnalyticsManager.sendEvent(AnalyticsManager.Event.ExchangeMarginAddMargin)
        Navigation.goForward(TransferMarginFragment.newInstance(symbolId))
    }

    private fun openDepositFragment() {
        // The deposit screen opens for the quote currency, and offline is true when the view model
        // reports that deposits of it are not available.
        val baseCurrencyId = viewModel.quoteCurrencyId
        val offline = !viewModel.quoteDepositAvailability

        Navigation.goForward(DepositFragment().apply {
            this.arguments = Bundle().apply {
                putString("currency", baseCurrencyId)
                putBoolean("offline", offline)
            }
        })
    }
}
