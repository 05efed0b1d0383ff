/*
 * Drives the futures trading screen for one symbol. It hosts the order book and the buy and sell
 * panes as child fragments and passes visibility, network and price-click events down to them. It
 * observes the view model's LiveData to update the header, the leverage and order-type labels and
 * the margin buttons, and animates a position pane in or out. It also runs a four-step guide and a
 * countdown to the next funding time. onViewCreated must hand the symbol to the view model before
 * anything reads it; onResume subscribes to funding info, and onPause and onDestroy stop the
 * countdown timer.
 */
package mob.exchange.tech.conn.ui.fragments.trades.futures

import android.animation.ValueAnimator
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.fragment.app.setFragmentResultListener

import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Date
import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.fragment_futures_exchange.*

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.network.rest.dto.FuturesInfoResponse
import mob.exchange.tech.conn.data.network.sockets.datasource.NetworkListener
import mob.exchange.tech.conn.data.network.sockets.dto.response.order.Order
import mob.exchange.tech.conn.data.shedulers.ApiRightsStateScheduler
import mob.exchange.tech.conn.domain.models.guide.Guide
import mob.exchange.tech.conn.domain.models.order.OrderTypeSettings
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.navigation.flow.FlowTag
import mob.exchange.tech.conn.navigation.listeners.VisibilityListener
import mob.exchange.tech.conn.ui.dialogs.GuideDialog
import mob.exchange.tech.conn.ui.fragments.auth.login_signup.LoginRegFragment
import mob.exchange.tech.conn.ui.fragments.charts.symboldetail.SymbolDetailFragment
import mob.exchange.tech.conn.ui.fragments.deposit.DepositFragment
import mob.exchange.tech.conn.ui.fragments.margin.transfer.TransferMarginFragment
import mob.exchange.tech.conn.ui.fragments.markets.MarketsFragment
import mob.exchange.tech.conn.ui.fragments.markets.MarketsRouter
import mob.exchange.tech.conn.ui.fragments.trades.OrderTypeSettingsDialog
import mob.exchange.tech.conn.ui.fragments.trades.buy_sell.margin.MarginBuySellFragment
import mob.exchange.tech.conn.ui.fragments.trades.futures.leverage.LeverageDialog
import mob.exchange.tech.conn.ui.fragments.trades.margin.orderbook.OrderBookExchangeFragmentFutures
import mob.exchange.tech.conn.ui.fragments.trades.margin.orderbook.OrderBookPriceClickListener
import mob.exchange.tech.conn.ui.fragments.trades.margin.position.MarginPositionFragment
import mob.exchange.tech.conn.ui.fragments.transfer.TransferFragment
import mob.exchange.tech.conn.ui.views.guide.GuideView
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.SharedActions
import mob.exchange.tech.conn.utils.extensions.addRipple
import mob.exchange.tech.conn.utils.extensions.color
import mob.exchange.tech.conn.utils.extensions.dip
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.showToast
import mob.exchange.tech.conn.utils.extensions.visible

import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Each listener interface is handled by forwarding to the hosted child fragments, except the
 * order-type listener, which hands the new setting to the view model.
 */
class FuturesExchangeFragment : Fragment(R.layout.fragment_futures_exchange),
    VisibilityListener,
    NetworkListener,
    OrderBookPriceClickListener,
    View.OnClickListener,
    OrderTypeSettingsDialog.OrderTypeSettingsListener {


    /**
     * Falls back to "BTCUSDT" when there are no arguments or no "symbol" key; newInstance writes
     * the same key.
     */
    private val symbolId by lazy { arguments?.getString("symbol") ?: "BTCUSDT" }
    /**
     * Built once, on first access, so the dialog is seeded with the order type held at that
     * moment; an unset LiveData falls back to a default OrderTypeSettings.
     */
    private val orderTypeDialog by lazy { OrderTypeSettingsDialog.newInstance(viewModel.getOrderType().value ?: OrderTypeSettings()) }
    /**
     * Guards both animations so each one runs only on a real change of state, and a second show or
     * hide is ignored.
     */
    private var positionIsVisible = false
    /**
     * One timer per fragment: setUpInfo starts it, while onPause and onDestroy cancel it.
     */
    private val countDownTimer = CountDownTimer()
    /**
     * Skipping goes through hideGuide, so it ends the guide the same way finishing the last step
     * does.
     */
    private val guideView: GuideView by lazy {
        GuideView(requireContext()).apply {
            setOnSkipListener {
                hideGuide()
            }
        }
    }
    private val viewModel: FuturesExchangeViewModel by viewModel()
    /**
     * These getters look the child up again on every access and return null when this fragment is
     * not added or the container holds another type, so every caller uses safe calls.
     */
    private val orderBookFragment: OrderBookExchangeFragmentFutures?
        get() = if (isAdded) childFragmentManager.findFragmentById(R.id.fragmentOrderBook) as? OrderBookExchangeFragmentFutures else null
    private val buyFragment: MarginBuySellFragment?
        get() = if (isAdded) childFragmentManager.findFragmentById(R.id.fragmentBuy) as? MarginBuySellFragment else null
    private val sellFragment: MarginBuySellFragment?
        get() = if (isAdded) childFragmentManager.findFragmentById(R.id.fragmentSell) as? MarginBuySellFragment else null

    /**
     * Created in onViewCreated and released through onCleared in onDestroy.
     */
    private var guideDialog: GuideDialog? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Must run first: viewModel.symbol and requestData below depend on the symbol id.
        viewModel.setSymbolId(symbolId)

        guideDialog = GuideDialog(requireContext()).apply {
            setOnLearnMoreClick {
                SharedActions.openGuide(requireContext())
            }
            setOnRemindClick {
                viewModel.setGuideViewShowed(true)
            }
            setOnUnderstandClick {
                viewModel.setGuideViewShowed(false)
            }
        }

        // Reads the current value once instead of observing it; if no value is set yet, it counts
        // as false and the three panes are cleared.
        setupTradingAvailable()

        btnSelectSymbol.text = viewModel.symbol
        btnSelectSymbol.addRipple(selectable = false)
        tvTradingNotAvailableTitle.text = String.format(getString(R.string.symbol_not_available_for_trading_title), viewModel.symbol)

        viewModel.requestData()
        btnGoToCharts.setOnClickListener(this)
        btnSelectSymbol.setOnClickListener(this)
        btnAddToFavorite.setOnClickListener(this)
        btnOrderType.setOnClickListener(this)

        btnAddMargin.setOnClickListener(this)
        btnTransferToDerivatives.setOnClickListener(this)
        btnSelectLeverage.setOnClickListener(this)

        futuresParams.setOnClickListener(this)

        btnGuide.setOnClickListener(this)
        btnGuide.visibility = View.VISIBLE

        btnMargin.addRipple(selectable = false)
        btnMargin.setOnClickListener(this)

        viewModel.price.observe(viewLifecycleOwner) { orderBookFragment?.setPrice(it) }
        // Only strictly positive values get a plus sign and the positive colour; 0 takes the else
        // branch and shows without a sign in the negative colour. For example, 2.5 shows "+2.5%"
        // and -1.2 shows "-1.2%".
        viewModel.priceChanging.observe(viewLifecycleOwner) {
            if (it > 0) {
                tvPriceChange.text = "+$it%"
                tvPriceChange.setTextColor(requireContext().color(R.color.positive))
            } else {
                tvPriceChange.text = "$it%"
                tvPriceChange.setTextColor(requireContext().color(R.color.negative))
            }
        }
        // A new order type updates the label and both buy and sell panes, so they stay consistent.
        viewModel.getOrderType().observe(viewLifecycleOwner) {
            setOrderTypeText(it)
            buyFragment?.orderTypeSettingsIsChanged(it)
            sellFragment?.orderTypeSettingsIsChanged(it)
        }
        viewModel.getFavorite().observe(viewLifecycleOwner) {
            val res = if (it) R.drawable.ic_favorite_true else R.drawable.ic_favorite_false
            btnAddToFavorite.setImageResource(res)
        }
        // Position visibility drives both the container animation and the button layout.
        viewModel.positionVisibility.observe(viewLifecycleOwner) {
            if (it) showPositionFragment() else hidePositionFragment()
            updateButtonsState()
        }
        // The buttons depend on margin pair, derivatives balance and position visibility, so a
        // change in any of the three recomputes them.
        viewModel.getMarginPair().observe(viewLifecycleOwner) {
            updateButtonsState()
        }
        viewModel.getDerivativesBalance().observe(viewLifecycleOwner) {
            updateButtonsState()
        }
        // The pair is (leverage, modifiable); when not modifiable, the button is disabled and
        // shown at half alpha.
        viewModel.getSelectedLeverage().observe(viewLifecycleOwner) { (leverage, isModifiable) ->
            btnSelectLeverage.text = "x$leverage"
            btnSelectLeverage.isEnabled = isModifiable
            btnSelectLeverage.alpha = if (isModifiable) 1.0f else 0.5f
        }
        // A toast is shown only when the error's once flag is true.
        viewModel.error.observe(viewLifecycleOwner) {
            if (it.once) showToast(R.string.something_went_wrong)
        }

        viewModel.isShowGuide().observe(viewLifecycleOwner) {
            if (it) showGuide()
        }
        viewModel.isShowGuideDialog().observe(viewLifecycleOwner) {
            if (it) guideDialog?.show()
        }

        // These register on the parent fragment manager, so results posted there under these keys
        // reopen the margin selector or the leverage dialog.
        setFragmentResultListener("KEY_MARGIN_CLICK") { _, _ ->
            openMarginOrDerivativesDialogFragment()
        }

        setFragmentResultListener("KEY_LEVERAGE_CLICK") { _, _ ->
            openLeverageDialog()
        }
    }

    /**
     * Every action that touches the account (margin, add margin, transfer, leverage) sends a
     * logged-out user to LoginRegFragment in the LOGIN flow instead.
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
            R.id.btnAddToFavorite -> viewModel.favoriteIsClicked()
            R.id.btnOrderType -> {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.ExchangeMarginOrderType)
                orderTypeDialog.show(childFragmentManager)
            }
            R.id.btnMargin -> {
                if (viewModel.userIsLogged) openMarginOrDerivativesDialogFragment()
                else Navigation.goForward(LoginRegFragment(), FlowTag.LOGIN)
            }
            R.id.btnAddMargin -> {
                if (viewModel.userIsLogged) {
                    // A missing balance counts as 0.0, so only a strictly positive derivatives
                    // balance opens the margin transfer; anything else opens the deposit screen.
                    val balanceGreaterThanMinimum = (viewModel.getDerivativesBalance().value ?: 0.0) > 0.0
                    if (balanceGreaterThanMinimum) openTransferMarginFragment()
                    else openDepositFragment()
                } else Navigation.goForward(LoginRegFragment(), FlowTag.LOGIN)
            }
            R.id.btnTransferToDerivatives -> {
                if (viewModel.userIsLogged) openTransferFragment()
                else Navigation.goForward(LoginRegFragment(), FlowTag.LOGIN)
            }
            R.id.btnSelectLeverage -> {
                if (viewModel.userIsLogged) openLeverageDialog()
                else Navigation.goForward(LoginRegFragment(), FlowTag.LOGIN)
            }
            // Without margin balance the step-by-step guide is shown; with it, only the guide
            // dialog is shown.
            R.id.btnGuide -> {
                if (!hasMarginBalance()) {
                    showGuide()
                } else {
                    guideDialog?.show()
                }
            }
            // The first five values are copied from the text views as displayed, so the sheet
            // shows what the last setUpInfo and countdown tick wrote; high and low are formatted
            // fresh from the view model, with the quote currency added.
            R.id.futuresParams -> {
                val markPrice = markPrice.text.toString()
                val indexPrice = indexPrice.text.toString()
                val fundingRate = fundingRate.text.toString()
                val countDown = countDown.text.toString()
                val openInt = openInt.text.toString()
                val high =  addQuote(formatValue(viewModel.getHigh().value))
                val low =  addQuote(formatValue(viewModel.getLow().value))
                InfoBottomSheetDialog.getInstance(markPrice, indexPrice, fundingRate, countDown, openInt, high, low)
                    .show(childFragmentManager,"")
            }
        }
    }

    override fun orderTypeSettingsIsChanged(orderType: OrderTypeSettings) {
        viewModel.setOrderType(orderType)
    }

    /**
     * Starts true, so countdown text is ignored until the first onResume.
     */
    private var isPaused = true

    override fun onResume() {
        super.onResume()
        isPaused = false
        // setUpInfo runs on every info emission, which updates the params block and reseeds the
        // countdown.
        viewModel.getInfo().observe(viewLifecycleOwner, ::setUpInfo)
        // Resume and pause also count as visibility changes, so children and the view model start
        // and stop with the screen.
        onVisibilityChanged(true)
    }

    override fun onPause() {
        super.onPause()
        isPaused = true
        countDownTimer.cancel()
        onVisibilityChanged(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.release()
        guideDialog?.onCleared()
        countDownTimer.cancel()
    }

    override fun onVisibilityChanged(visible: Boolean) {
        if (!isAdded) return
        // The requested visibility only counts if the fragment is actually visible, so a hidden
        // fragment never starts the children or the view model.
        val realVisible = visible && isVisible
        orderBookFragment?.onVisibilityChanged(realVisible)
        buyFragment?.onVisibilityChanged(realVisible)
        sellFragment?.onVisibilityChanged(realVisible)
        if (realVisible) viewModel.start() else viewModel.stop()
    }

    /**
     * Only the buy and sell panes react to connectivity; the order book is not told.
     */
    override fun onNetworkChanged(connected: Boolean) {
        if (!isAdded) return
        buyFragment?.onNetworkChanged(connected)
        sellFragment?.onNetworkChanged(connected)
    }

    /**
     * A price tapped in the order book is pushed into both panes.
     */
    override fun onPriceClicked(price: String) {
        buyFragment?.onPriceClicked(price)
        sellFragment?.onPriceClicked(price)
    }

    private fun setupTradingAvailable() {
        val tradingAvailable = viewModel.getTradingAvailable().value ?: false
        if (tradingAvailable) {
            orderBookFragment?.setSymbol(symbolId)
            buyFragment?.setup(symbolId, true)
            sellFragment?.setup(symbolId, false)
        } else {
            orderBookFragment?.clear()
            buyFragment?.clear()
            sellFragment?.clear()
        }
        // INVISIBLE keeps the group's layout space, whereas GONE would release it.
        groupTradingNotAvailable.visibility = if (tradingAvailable) View.INVISIBLE else View.VISIBLE
    }

    private fun setOrderTypeText(orderType: OrderTypeSettings) {
        // Stop variants share the label of their base type; the when covers all four types.
        val type = when (orderType.type) {
            Order.Type.MARKET, Order.Type.STOP_MARKET -> getString(R.string.order_market)
            Order.Type.LIMIT, Order.Type.STOP_LIMIT -> getString(R.string.order_limit)
        }
        val typeText = if (orderType.postOnly) "$type - ${getString(R.string.post_only)}" else type
        tvOrderType.text = typeText

        // Market types have no time in force, so the field is blanked.
        if (orderType.type == Order.Type.MARKET || orderType.type == Order.Type.STOP_MARKET) {
            tvTimeInForce.text = ""
        } else {
            val timeInForce = when (orderType.timeInForce) {
                Order.TimeInForce.GTC -> getString(R.string.gtc)
                Order.TimeInForce.IOC -> getString(R.string.ioc)
                Order.TimeInForce.FOK -> getString(R.string.fok)
                Order.TimeInForce.DAY -> getString(R.string.u_day)
                // GTD also shows the expiry, built from expireTime as epoch milliseconds.
                Order.TimeInForce.GTD -> getString(R.string.gtdt_odred, Formatter.dateOrderFragment(Date(orderType.expireTime)))
            }
            tvTimeInForce.text = timeInForce
        }
    }

    /**
     * The container is grown from 0 to the 32.dip() height. On the last frame it switches to
     * WRAP_CONTENT with that height as its minimum, then adds the position fragment.
     */
    private fun showPositionFragment() {
        if (positionIsVisible) return
        positionIsVisible = true

        val vhUI = 32.dip()
        marginPositionContainer.visible()
        val anim = ValueAnimator.ofInt(0, vhUI)
        anim.addUpdateListener { valueAnimator ->
            if (view == null) return@addUpdateListener
            val size = valueAnimator.animatedValue as Int
            val layoutParams = marginPositionContainer?.layoutParams
            layoutParams?.height = size
            marginPositionContainer?.layoutParams = layoutParams

            // The frame where size equals the target is the final one, so the fragment is added
            // only once.
            if (size == vhUI) {
                marginPositionContainer?.apply {
                    minimumHeight = size
                    layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    this.layoutParams = layoutParams
                }

                // Committing after state is saved throws IllegalStateException; it is caught so a
                // late animation frame cannot crash the screen.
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
        anim.start()
    }

    private fun hidePositionFragment() {
        if (!positionIsVisible) return
        positionIsVisible = false

        // It shrinks from the current measured height, with the content hidden at once by zero
        // alpha.
        val vhUI = marginPositionContainer.height
        marginPositionContainer.alpha = 0.0f
        val anim = ValueAnimator.ofInt(vhUI, 0)
        anim.addUpdateListener { valueAnimator ->
            if (view == null) return@addUpdateListener
            val size = valueAnimator.animatedValue as Int
            val layoutParams = marginPositionContainer?.layoutParams
            layoutParams?.height = size
            marginPositionContainer?.layoutParams = layoutParams

            // On the last frame, alpha is restored for the next show before the container goes
            // GONE. The fragment is removed only if one is present.
            if (size == 0) {
                marginPositionContainer.alpha = 1.0f
                marginPositionContainer.gone()

                try {
                    val fragment = childFragmentManager.findFragmentById(R.id.marginPositionContainer)
                    if (fragment != null) {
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
        anim.start()
    }

    /**
     * Steps are built in reverse so each one's action can reference the next. On screen they run
     * transfer button, symbol button, add-margin button, then leverage button, and the last step's
     * action ends the guide.
     */
    private fun showGuide() {
        val nextGuide4 = Guide(
                titleMark = getString(R.string.guide_title_mark, 4, 4),
                description = getString(R.string.set_leverage),
                additional = getString(R.string.leverage_is_applied_to_all),
                action = getString(R.string.got_it) to { hideGuide() }
        )

        val nextGuide3 = Guide(
                titleMark = getString(R.string.guide_title_mark, 3, 4),
                description = getString(R.string.add_margin),
                additional = null,
                action = getString(R.string.next) to { guideView.showStep(btnSelectLeverage, nextGuide4) }
        )

        val nextGuide2 = Guide(
                titleMark = getString(R.string.guide_title_mark, 2, 4),
                description = getString(R.string.choose_a_contract),
                additional = null,
                action = getString(R.string.next) to { guideView.showStep(btnAddMargin, nextGuide3) }
        )

        val guide1 = Guide(
                titleMark = getString(R.string.guide_title_mark, 1, 4),
                description = getString(R.string.transfer_assets_to_derivatives_account),
                additional = null,
                action = getString(R.string.next) to { guideView.showStep(btnSelectSymbol, nextGuide2) }
        )

        guideView.showStep(btnTransferToDerivatives, guide1)
    }

    /**
     * Marks the guide as seen, dismisses it, then always shows the guide dialog, whether reached
     * by finishing or by skipping.
     */
    fun hideGuide() {
        viewModel.setGuideShowed()
        guideView.dismiss()
        guideDialog?.show()
    }

    private fun setUpInfo(info: FuturesInfoResponse) {
        markPrice.text = addQuote(formatValue(info.markPrice))

        indexPrice.text = addQuote(formatValue( info.indexPrice))

        // The percent pattern multiplies by 100 and keeps four decimals, so 0.0001 shows as
        // "0.0100%".
        val f: NumberFormat = DecimalFormat("0.0000%")
        fundingRate.text = f.format(info.fundingRate);

        // Open interest is shown as a value: open interest times index price, with a null for
        // either treated as 0. For example, 1200 times 30000 is 36000000 before formatting.
        var openInt: Double? = info.openInterest ?: 0.0
        openInt = openInt?.times((info.indexPrice ?: 0.0))
        openInt.let {
            this.openInt.text = addQuote(formatValue(it))
        }
        // start is a no-op if already running; setInfo flags the new info so the next tick reseeds
        // the clock.
        countDownTimer.start()
        countDownTimer.setInfo(info)
    }

    /**
     * Ticks are dropped while paused, so the text freezes instead of updating a screen in the
     * background.
     */
    fun setCountdown(time: String) {
        if (!isPaused) countDown.text = time;
    }

    // Ticks once per second and shows the time left until the next funding
    inner class CountDownTimer {
        /**
         * Replaced on every start, because a cancelled Timer cannot be scheduled again.
         */
        private var timer: Timer? = null
        private var info: FuturesInfoResponse? = null
        private var started = false
        /**
         * A simulated clock in milliseconds. It is seeded from the info timestamp and then
         * advanced by 1000 per tick, so device time is never read.
         */
        var now: Long = 0
        /**
         * Written by setInfo on the main thread and read on the timer thread; the next tick resets
         * now to 0 so the clock reseeds.
         */
        var changed = false

        fun setInfo(info: FuturesInfoResponse) {
            this.info = info
            this.changed = true
        }

        fun start() {
            if (started) return

            started = true

            timer = Timer()
            // With an initial delay of 0, the first tick fires at once. Ticks run on the Timer's
            // own thread, and the text is posted to the UI thread.
            timer!!.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    // Before any info arrives, ticks do nothing.
                    val info = info ?: return
                    if (changed) {
                        changed = false
                        now = 0
                    }
                    val until = info.nextFundingTime.time
                    if (now == 0L) now = info.timestamp.time else now += 1000

                    // Example: 3725000 ms gives seconds 3725 % 60 = 5, minutes 62 % 60 = 2, hours
                    // 62 / 60 = 1, so "01:02:05". Hours are not capped at 24, and past the funding
                    // time the fields go negative.
                    var diff = until - now

                    val second = diff / 1000 % 60
                    diff = diff / 60000
                    val minute = diff % 60
                    diff = diff / 60
                    val hour = diff
                    val leftTime = String.format("%02d:%02d:%02d", hour, minute, second)

                    // When the fragment is detached, activity is null and the tick is silently
                    // dropped.
                    activity?.runOnUiThread {
                        setCountdown(leftTime)
                    }
                }
            }, 0L, 1000L)
        }

        /**
         * Clearing started lets a later start create a fresh Timer.
         */
        fun cancel() {
            if (timer != null) {
                timer!!.cancel()
                timer = null
            }

            started = false
        }
    }

    /**
     * Example: with no margin balance, no position and a balance of 5.0, buy/sell and margin
     * buttons are hidden, both funding buttons are visible, and only add margin is activated. With
     * margin balance, the reverse holds for the first three and both funding buttons are hidden.
     */
    private fun updateButtonsState() {
        val balanceGreaterThanMinimum = (viewModel.getDerivativesBalance().value ?: 0.0) > 0.0
        val visibility = viewModel.positionVisibility.value == true
        val marginPair = hasMarginBalance()

        // The buy/sell button belongs to the child's view and is found by id; if that view does
        // not exist yet, it is skipped.
        buyFragment?.view?.findViewById<TextView>(R.id.btnBuySell)?.visibility = if (marginPair) View.VISIBLE else View.GONE
        sellFragment?.view?.findViewById<TextView>(R.id.btnBuySell)?.visibility = if (marginPair) View.VISIBLE else View.GONE
        btnMargin.visibility = if (marginPair) View.VISIBLE else View.GONE
        btnAddMargin.visibility = if (marginPair || visibility) View.GONE else View.VISIBLE
        btnTransferToDerivatives.visibility = if (marginPair || visibility) View.GONE else View.VISIBLE

        // Activated marks the suggested next step: transfer in when the derivatives balance is
        // zero, add margin when it is positive.
        btnTransferToDerivatives.isActivated = !marginPair && !balanceGreaterThanMinimum
        btnAddMargin.isActivated = !marginPair && balanceGreaterThanMinimum
    }

    private fun hasMarginBalance(): Boolean {
        // marginBalance is a string; null or non-numeric values parse to 0.0 and count as no
        // balance.
        return (viewModel.getMarginPair().value?.marginBalance?.toDoubleOrNull() ?: 0.0) > 0.0
    }

    private fun openChartsFragment() {
        val fragment = SymbolDetailFragment()
        val bundle = Bundle()
        bundle.putString("symbol", symbolId)
        // The chart screen receives the symbol plus a "parent" tag naming this screen.
        bundle.putString("parent", "ExchangeFragment")
        fragment.arguments = bundle
        Navigation.goForward(fragment)
    }

    private fun openMarketsFragment() {
        val fragment = MarketsFragment.getInstance(
                goTo = MarketsRouter.TargetScreen.ExchangeFutures,
                isFutures = true
        )
        // Unlike the other navigations, this replaces the current screen instead of pushing onto
        // it.
        Navigation.replaceMyself(fragment)
    }

    private fun openLeverageDialog() {
        // The listener is registered on the child manager before the dialog is shown and is
        // re-registered on each open, replacing the previous one for the same key.
        childFragmentManager.setFragmentResultListener("resultLeverage", this) { _, bundle ->
            val selectedLeverage = bundle.getInt("resultLeverage")
            viewModel.setSelectedLeverage(selectedLeverage)
        }
        // Without a selected leverage, the dialog starts from 0.
        val currentLeverage = viewModel.getSelectedLeverage().value?.first ?: 0
        LeverageDialog.getInstance(viewModel.symbolId, currentLeverage, viewModel.getConfig().value)
                .show(childFragmentManager, null)
    }

    private fun openMarginOrDerivativesDialogFragment() {
        val symbolCurrency = viewModel.quoteCurrencyId
        MarginOrDerivativesSelectorDialog()
            .apply {
                arguments = Bundle().apply {
                    putString("symbol", symbolId)
                    putString("currency", symbolCurrency)
                    // Withdraw is allowed only when the API right state is exactly ALLOWED; any
                    // other or missing state disables it.
                    putBoolean("allowWithdraw", viewModel.getApiRightWithdraw().value == ApiRightsStateScheduler.State.ALLOWED)
                }
            }
            .show(childFragmentManager, null)
    }

    private fun openTransferMarginFragment() {
        AnalyticsManager.sendEvent(AnalyticsManager.Event.ExchangeMarginAddMargin)
        Navigation.goForward(TransferMarginFragment.newInstance(symbolId))
    }

    private fun openDepositFragment() {
        val symbolCurrency = viewModel.quoteCurrencyId
        Navigation.goForward(DepositFragment().apply {
            arguments = Bundle().apply {
                putString("currency", symbolCurrency)
                // The deposit screen is flagged offline when quote deposits are not available.
                putBoolean("offline", !viewModel.quoteDepositAvailability)
            }
        })
    }

    private fun openTransferFragment() {
        val symbolCurrency = viewModel.quoteCurrencyId
        val allowWithdraw = viewModel.getApiRightWithdraw().value == ApiRightsStateScheduler.State.ALLOWED
        Navigation.goForward(TransferFragment.newInstance(symbolCurrency, "derivatives", Formatter.isUSDT(symbolCurrency), allowWithdraw))
    }

    private fun addQuote(text: String): String {
        // The quote currency is appended after a space, e.g. "1.5" becomes "1.5 " followed by the
        // currency.
        return "$text ${viewModel.quoteCurrency}"
    }

    companion object {
        fun newInstance(symbolId: String): FuturesExchangeFragment {
            val fragment = FuturesExchangeFragment()
            val args = Bundle()
            args.putString("symbol", symbolId)
            fragment.arguments = args
            return fragment
        }

        /**
         * Null counts as 0.0. Values below 1, negatives included, use commas8Format; 1 through 100
         * inclusive use commas4Format; above 100 use commasFormat. For example, 0.5, 100.0 and
         * 100.01 take the three branches in turn.
         */
        fun formatValue(value: Double?): String {
            val value = value ?: 0.0
            val format = when {
                value < 1 -> Formatter.commas8Format
                value in 1.0..100.0 -> Formatter.commas4Format
                else -> Formatter.commasFormat
            }
            return format.format(value)
        }

        /**
         * Same thresholds and null handling as formatValue, but using the price formats.
         */
        fun formatPrice(value: Double?): String {
            val value = value ?: 0.0
            val format = when {
                value < 1 -> Formatter.price8Format
                value in 1.0..100.0 -> Formatter.price4Format
                else -> Formatter.priceFormat
            }
            return format.format(value)
        }
    }
}
