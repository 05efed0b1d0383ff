/*
 * Portrait symbol detail screen with three parts: a price header fed by ticker ticks, a chart area
 * that switches between a candles/lines chart and a depth chart, and a pager with order book and
 * trades pages. onViewCreated first builds the popups, the period sheet and the chart buttons.
 * Once the symbol and its ticker are cached, it fills the header and installs the chart and pager,
 * after 100 ms unless opened from the home tab. The chart type and the subscribed candle periods
 * live in the companion and are shared by all instances. Period and indicators live in an
 * activity-scoped view model.
 */
package mob.exchange.tech.conn.ui.fragments.charts.symboldetail

import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.tabs.TabLayout
import io.reactivex.disposables.CompositeDisposable
import java.math.BigDecimal
import java.util.Locale
import kotlin.math.abs
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.data.network.rest.dto.SymbolResponse
import mob.exchange.tech.conn.data.network.sockets.datasource.public_.PublicSubscriptionManager
import mob.exchange.tech.conn.data.storage.hawk.Settings
import mob.exchange.tech.conn.domain.models.common.TAG
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.navigation.flow.FlowTag
import mob.exchange.tech.conn.navigation.listeners.VisibilityListener
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.fragments.ScreenOrientation
import mob.exchange.tech.conn.ui.fragments.charts.charts.BottomBarDataModel
import mob.exchange.tech.conn.ui.fragments.charts.charts.CandleDataModel
import mob.exchange.tech.conn.ui.fragments.charts.charts.CandlesChart
import mob.exchange.tech.conn.ui.fragments.charts.charts.ChartSettingsListener
import mob.exchange.tech.conn.ui.fragments.charts.charts.ChartsFragment
import mob.exchange.tech.conn.ui.fragments.charts.charts.DepthChart
import mob.exchange.tech.conn.ui.fragments.charts.charts.OnChartValueListener
import mob.exchange.tech.conn.ui.fragments.charts.charts.OnDepthChartValueListener
import mob.exchange.tech.conn.ui.fragments.charts.charts.TopBarDataModel
import mob.exchange.tech.conn.ui.fragments.charts.indicator.Indicators
import mob.exchange.tech.conn.ui.fragments.charts.indicator.IndicatorsDialog
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.Indicator
import mob.exchange.tech.conn.ui.fragments.charts.orderbook.DetailOrderbook
import mob.exchange.tech.conn.ui.fragments.charts.presenters.detail.CandlesChartPresenter
import mob.exchange.tech.conn.ui.fragments.charts.presenters.detail.SymbolDetailPresenter
import mob.exchange.tech.conn.ui.fragments.markets.MarketsFragment
import mob.exchange.tech.conn.ui.fragments.trades.TradesFragment
import mob.exchange.tech.conn.ui.views.InteractiveScrollView
import mob.exchange.tech.conn.ui.views.NonSwipeableViewPager
import mob.exchange.tech.conn.ui.views.charts.CustomCombinedChart
import mob.exchange.tech.conn.ui.views.detail.ChartView
import mob.exchange.tech.conn.ui.views.detail.SymbolDetailView
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.DrawableUtils
import mob.exchange.tech.conn.utils.ErrorWrapper
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.abtest.featureflags.FeatureConstants
import mob.exchange.tech.conn.utils.logException
import mob.exchange.tech.conn.utils.extensions.color
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.scale
import mob.exchange.tech.conn.utils.extensions.visible

/**
 * Threshold for the app bar listener set in onResume. If the offset moves by more than this since
 * the last callback, both chart popups are dismissed.
 */
const val MINIMUM_DELTA_SCROLL = 5

class SymbolDetailFragmentPortrait : BaseFragmentNavigation(),
    SymbolDetailView,
    InteractiveScrollView.OnBottomReachedListener,
    InteractiveScrollView.OnTopReachedListener,
    IndicatorsDialog.IndicatorFragment,
    SymbolDetailFragmentProvider {

    companion object {
        /**
         * Shared by every instance, so a new screen starts with the type last picked. canGoBack
         * turns Depth back into Candles.
         */
        var chartType: ChartType = ChartType.Candles
        /**
         * Server-side candle period keys that have been subscribed, shared across instances.
         * onDetach unsubscribes each one for the current symbol.
         */
        var periods: MutableSet<String> = mutableSetOf("M1")
    }

    /**
     * Set to TOP by onTopReached and to BOTTOM by onBottomReached.
     */
    enum class CurrentScrollState {
        TOP, BOTTOM
    }

    /**
     * Both popups are created in initChartDetailPointPopup during onViewCreated. hidePopUp and
     * hideChartDetailsPopup throw if they are called before that.
     */
    private lateinit var chartDetailPointPopup: PopupWindow
    private lateinit var chartDepthDetailPointPopup: PopupWindow
    private lateinit var chartSettingsPeriodDialog: BottomSheetDialog
    /**
     * Set while the indicators dialog is open and cleared in indicatorFragmentIsClosed.
     */
    private var chartSettingsIndicatorsDialog: IndicatorsDialog? = null

    /**
     * Attached in onResume and detached in onPause. Its ticker subscription delivers the onTick
     * calls.
     */
    private val presenter = SymbolDetailPresenter<SymbolDetailView>()

    /**
     * Activity-scoped, so the chosen period and indicators outlive this fragment and are written
     * to preferences by the view model.
     */
    private val viewModel by sharedViewModel<SymbolDetailViewModel>()

    /**
     * Points at the candles chart once the lazy candlesChart is built, and is released in
     * onDestroy. Indicator and chart-type changes reach the chart through it.
     */
    private var chartSettingsListener: ChartSettingsListener? = null
    /**
     * Per-instance copy of the visible type. It starts at Candles whatever the companion chartType
     * says. The period sheet checks it to ignore taps in depth mode.
     */
    private var currentVisibleChartType = ChartType.Candles
    /**
     * X value of the last candle tapped. onTick compares its integer part with the last data index
     * to refresh the close price in the popup.
     */
    var selectedCandle = 0.0f
    var currentScrollState = CurrentScrollState.TOP

    /**
     * Set in onCreateView from arguments, defaulting to the markets fragment's class name. It
     * picks the analytics prefix and whether chart setup is delayed.
     */
    lateinit var parent: String

    /**
     * Built on first access. It sets the period argument (for example ONE_DAY gives "D1", which
     * period leaves as "D1"), becomes the settings listener, fills the current indicators, and
     * pushes them to both the view model and the chart.
     */
    val candlesChart: CandlesChart by lazy {
        (provideFragment(CandlesChart()) as CandlesChart).also { candlesChartFragment ->
            candlesChartFragment.arguments?.period(period(viewModel.period.value?.label ?: Period.ONE_DAY.label))
            chartSettingsListener = candlesChartFragment

            (viewModel.getIndicators().value ?: Indicators()).apply {
                fillIndicators(requireContext())
                viewModel.setIndicators(this)
                chartSettingsListener?.setIndicators(this)
            }
        }
    }

    /**
     * Built on first access, either when Depth is the chart type in initChart or when the depth
     * button is pressed.
     */
    private val depthChart: DepthChart by lazy {
        provideFragment(DepthChart()) as DepthChart
    }

    /**
     * Reset in onViewCreated. The first tick sets it, and every tick then overwrites it with the
     * last price.
     */
    var previousPrice = 0.0
    /**
     * Decimal places taken from the symbol's tick size. onTick recomputes it and passes it to the
     * candles chart.
     */
    var fractionSize = 2
    /**
     * Only read after an isInitialized check, so the scroll and network callbacks skip it until it
     * is assigned.
     */
    lateinit var bottomView: OnScreenListener


    /**
     * Placeholder until onCreateView reads the symbol argument.
     */
    var symbol: String = "null/btc"
    /**
     * Stays 0 until the symbol is found in RXCache. It sets the decimals of every price shown.
     */
    private var priceAccuracy: Int = 0

    /**
     * Lazy and reads parent, so it must not be touched before onCreateView has set parent. Opening
     * from the markets fragment gives "Markets_"; any other parent gives "Trades_".
     */
    private val metricEventParentFragment by lazy {
        if (parent == MarketsFragment::class.java.simpleName) "Markets_" else "Trades_"
    }

    /**
     * requireArguments throws without arguments. The ticker view is put in topViews here so scroll
     * callbacks can switch it before onViewCreated runs.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_symbol_detail, container, false)
        symbol = requireArguments().getString(TAG.SYMBOL.tag, "null")
        parent = arguments?.getString(TAG.PARENT.tag) ?: MarketsFragment::class.java.simpleName

        topViews.add(tickerView)

        getSymbolInfo()

        return view
    }

    /**
     * Leaves priceAccuracy at 0 when the symbol is not cached yet.
     */
    private fun getSymbolInfo() {
        RXCache.getSymbol(symbol)?.apply {
            calculateAccuracy(this)
        }
    }

    /**
     * Becoming visible acts like scrolling to the top: the ticker is enabled and the bottom pages
     * are told they are hidden. The buy/sell buttons are then re-evaluated against the feature
     * flags.
     */
    override fun onVisibilityChanged(visible: Boolean) {
        super.onVisibilityChanged(visible)
        if (visible) {
            onTopReached()
            onFeatureFlagsIsUpdated()
        }
    }

    /**
     * The double goes through toString so BigDecimal sees its short decimal form: a tick size of
     * 0.01 gives "0.01", which has scale 2.
     */
    private fun calculateAccuracy(symbol: SymbolResponse) {
        priceAccuracy = BigDecimal(symbol.tickSize.toString()).scale()
    }

    /**
     * SymbolDetailFragment calls this on a view rebuild to get the landscape counterpart. It
     * carries the same arguments, so it sees the same symbol and parent.
     */
    override fun getChartFragment(): BaseFragmentNavigation {
        return SymbolDetailFragmentHorizontal().also { fragment ->
            fragment.arguments = arguments
        }
    }

    /**
     * Order matters: the popups, period sheet and chart buttons are built before anything can show
     * or dismiss them. If the symbol or its ticker is missing from RXCache, the method returns
     * before the chart and pager are set up.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        arguments?.let { bundle ->
            Handler(Looper.getMainLooper()).post {
                if (bundle.getBoolean("period")) {
                    chartSettingsPeriodDialog.show()
                }
            }
        }

        requireView().findViewById<Button>(R.id.detail_symbol_buy).setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.SymbolDetailButtonGoToTradingClicked, metricEventParentFragment)
            toTrades(true)
            hidePopUp()
        }
        requireView().findViewById<Button>(R.id.detail_symbol_sell).setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.SymbolDetailButtonGoToTradingClicked, metricEventParentFragment)
            toTrades(false)
            hidePopUp()
        }
        requireView().findViewById<FrameLayout>(R.id.btn_go_to_trading).setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.SymbolDetailButtonGoToTradingClicked, metricEventParentFragment)
            toTrades(true)
            hidePopUp()
        }
        // Does nothing if the parent does not implement SymbolDetailOrientationChangedListener.
        requireView().findViewById<ImageButton>(R.id.btn_chart_settings_fullscreen).setOnClickListener {
            (parentFragment as? SymbolDetailOrientationChangedListener)?.setOrientation(ScreenOrientation.HORIZONTAL)
        }
        requireView().findViewById<AppCompatImageView>(R.id.detail_symbol_back).setOnClickListener {
            activity?.onBackPressed()
        }

        // Toggles the favorite, shows a matching toast, and then redraws the star from the stored
        // state.
        requireView().findViewById<ImageButton>(R.id.btn_favorite).setOnClickListener {
            if (Settings.isFavorite(symbol)) {
                Settings.removeFromFavorites(symbol)
                Toast.makeText(requireActivity(), getString(R.string.pair_removed_from_favorites), Toast.LENGTH_SHORT).show()
            } else {
                Settings.addToFavorites(symbol)
                Toast.makeText(requireActivity(), getString(R.string.pair_added_to_favorites), Toast.LENGTH_SHORT).show()
            }

            updateFavorite()
        }

        initChartDetailPointPopup()
        initChartSettingsPeriodDialog()
        initChartSettingsButtons()
        setupIndicatorWeightByHack()

        // Zero marks "no price yet", so the next tick sets the starting price.
        previousPrice = 0.0
        updateFavorite()

        RXCache.getSymbol(symbol)?.let {
            // Title is the base currency, a slash, and the fee currency with a perpetual marker
            // added by Formatter. Tapping it opens markets on the futures list when the symbol is
            // perpetual.
            requireView().findViewById<TextView>(R.id.detail_symbol_title).text =
                it.baseCurrencyName + " / " + Formatter.addPerpetualString(it.feeCurrencyName, requireView().findViewById<TextView>(R.id.detail_symbol_title).context)
            requireView().findViewById<TextView>(R.id.detail_symbol_title).setOnClickListener {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.SearchClickedAction, AnalyticsManager.Params.CHART_PORTRAIT.value)
                hideChartDetailsPopup()
                Navigation.goForward(
                        MarketsFragment.getInstance(isFutures = Formatter.isPerp(symbol))
                )
            }

            // Without a cached ticker the charts are not set up
            RXCache.getTicker(symbol)?.apply {
                // The ticker view is forced visible for one call so onTick's visibility guard
                // passes and the header is filled at once. Its earlier state is put back
                // afterwards.
                val isVisisble = tickerView.isVisisble
                tickerView.isVisisble = true
                onTick(this@SymbolDetailFragmentPortrait.symbol, this@apply)
                tickerView.isVisisble = isVisisble
            }
        } ?: return

        // Opening from the home tab sets up the chart and pager at once. Any other parent waits
        // 100 ms first.
        if (parent == "HomeTabFragment") {
            initChart()
            initBottomViews()
            requireView().findViewById<ProgressBar>(R.id.pb_charts).gone()
        } else {
            Handler(Looper.getMainLooper()).postDelayed({
                this.view ?: return@postDelayed // turned to landscape within the delay: this view is gone
                initChart()
                initBottomViews()
                requireView().findViewById<ProgressBar>(R.id.pb_charts).gone()
            }, 100)
        }
    }

    /**
     * Buy/sell takes priority over go-to-trading. If neither flag is on, the buttons keep whatever
     * visibility they had. requireView throws when no view exists.
     */
    override fun onFeatureFlagsIsUpdated() {
        if (FeatureConstants.getSymbolDetailBuySelIsAvailable()) {
            requireView().findViewById<Button>(R.id.detail_symbol_buy).visible()
            requireView().findViewById<Button>(R.id.detail_symbol_sell).visible()
            requireView().findViewById<FrameLayout>(R.id.btn_go_to_trading).gone()
        } else if (FeatureConstants.getSymbolDetailGoToTradingIsAvailable()) {
            requireView().findViewById<Button>(R.id.detail_symbol_buy).gone()
            requireView().findViewById<Button>(R.id.detail_symbol_sell).gone()
            requireView().findViewById<FrameLayout>(R.id.btn_go_to_trading).visible()
        }
    }

    private fun initBottomViews() {
        // The pager uses childFragmentManager, which is why chartTranslating can find the order
        // book page among this fragment's children.
        requireView().findViewById<NonSwipeableViewPager>(R.id.detail_host)?.adapter = MarketsSymbolDetailAdapter(childFragmentManager, symbol)
        requireView().findViewById<TabLayout>(R.id.detail_symbol_markets_tab)?.setupWithViewPager(requireView().findViewById(R.id.detail_host))
        requireView().findViewById<TabLayout>(R.id.detail_symbol_markets_tab)?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            // Positions match the adapter: 0 is the order book and 1 is times and sales.
            override fun onTabSelected(tab: TabLayout.Tab) {
                when (tab.position) {
                    0 -> {
                        AnalyticsManager.sendEvent(AnalyticsManager.Event.SymbolDetailOrderBookClicked, metricEventParentFragment)
                    }
                    1 -> {
                        AnalyticsManager.sendEvent(AnalyticsManager.Event.SymbolDetailTimesAndSalesClicked, metricEventParentFragment)
                    }
                }

            }

        })

    }

    /**
     * Returns early if the symbol is not cached or the fragment is detached. The companion
     * chartType picks the fragment: Candles and Lines share one candles chart, and Depth uses the
     * depth chart. The tag is the class simple name, which findFragmentByTag relies on elsewhere.
     */
    private fun initChart() {
        val symbolData = RXCache.getSymbol(symbol) ?: return
        if (!isAdded) {
            return
        }

        val currentFragment: ChartsFragment = when (chartType) {
            ChartType.Candles, ChartType.Lines -> candlesChart
            ChartType.Depth -> depthChart
        }
        val period = viewModel.period.value?.label ?: Period.ONE_DAY.label
        currentFragment.arguments?.period(period(period))

        // The key is recorded so onDetach unsubscribes it later. No subscription is made here.
        periods.add(period(period))
        childFragmentManager.beginTransaction()
                .replace(R.id.detail_candles_host, currentFragment, currentFragment.javaClass.simpleName)
                .commitAllowingStateLoss()
        topViews.add(currentFragment)
        // Touching candlesChart here builds it even when depth is the chart shown, so its listener
        // and fraction size are always in place.
        candlesChart.setOnValueListener(object : OnChartValueListener {
            // Fills the OHLC popup for the tapped candle. Red is used when open is above close;
            // otherwise, including equal values, green.
            override fun onValueSelected(candle: CandleDataModel, top: TopBarDataModel, bottom: BottomBarDataModel, x: Float) {
                selectedCandle = x

                chartDetailPointPopup.apply {
                    val contentPopup = contentView
                    val color = if (candle.open > candle.close) ContextCompat.getColor(requireContext(), R.color.negative) else ContextCompat.getColor(requireContext(), R.color.positive)


                    contentPopup.findViewById<TextView>(R.id.tv_chart_detail_popup_o).apply {
                        text = Formatter.amountWithAccuracy(candle.open, priceAccuracy)
                        setTextColor(color)
                    }
                    contentPopup.findViewById<TextView>(R.id.tv_chart_detail_popup_h).apply {
                        text = Formatter.amountWithAccuracy(candle.high, priceAccuracy)
                        setTextColor(color)
                    }
                    contentPopup.findViewById<TextView>(R.id.tv_chart_detail_popup_l).apply {
                        text = Formatter.amountWithAccuracy(candle.low, priceAccuracy)
                        setTextColor(color)
                    }
                    contentPopup.findViewById<TextView>(R.id.tv_chart_detail_popup_c).apply {
                        text = Formatter.amountWithAccuracy(candle.close, priceAccuracy)
                        setTextColor(color)
                    }

                    contentPopup.findViewById<TextView>(R.id.tv_chart_detail_popup_v).apply {
                        text = "${Formatter.volumeChart(candle.volume)} ${symbolData.quoteCurrencyName}"
                        setTextColor(color)
                    }

                    // Each indicator row appears only when that value exists for the candle, and
                    // its label is hidden with it.
                    top.MA?.let {
                        contentPopup.findViewById<TextView>(R.id.tv_MA).visible()
                        contentPopup.findViewById<TextView>(R.id.tv_chart_detail_popup_ma).apply {
                            text = Formatter.amountWithAccuracy(it.toDouble(), priceAccuracy)
                            visible()
                        }
                    } ?: kotlin.run {
                        contentPopup.findViewById<TextView>(R.id.tv_chart_detail_popup_ma).gone()
                        contentPopup.findViewById<TextView>(R.id.tv_MA).gone()
                    }

                    top.EMA?.let {
                        contentPopup.findViewById<TextView>(R.id.tv_EMA).visible()
                        contentPopup.findViewById<TextView>(R.id.tv_chart_detail_popup_ema).apply {
                            visible()
                            text = Formatter.amountWithAccuracy(it.toDouble(), priceAccuracy)
                        }
                    } ?: kotlin.run {
                        contentPopup.findViewById<TextView>(R.id.tv_chart_detail_popup_ema).gone()
                        contentPopup.findViewById<TextView>(R.id.tv_EMA).gone()
                    }

                    // Bollinger values come in order middle, top, bottom, at indexes 0, 1 and 2.
                    top.bb?.let {
                        contentPopup.findViewById<TextView>(R.id.tv_BB).visible()
                        contentPopup.findViewById<TextView>(R.id.tv_chart_detail_popup_bb_mid).apply {
                            text = Formatter.amountWithAccuracy(it[0].toDouble(), priceAccuracy)
                            visible()
                        }
                        contentPopup.findViewById<TextView>(R.id.tv_chart_detail_popup_bb_top).apply {
                            text = Formatter.amountWithAccuracy(it[1].toDouble(), priceAccuracy)
                            visible()
                        }
                        contentPopup.findViewById<TextView>(R.id.tv_chart_detail_popup_bb_bot).apply {
                            text = Formatter.amountWithAccuracy(it[2].toDouble(), priceAccuracy)
                            visible()
                        }
                    } ?: kotlin.run {
                        contentPopup.findViewById<TextView>(R.id.tv_BB).gone()
                        contentPopup.findViewById<TextView>(R.id.tv_chart_detail_popup_bb_mid).gone()
                        contentPopup.findViewById<TextView>(R.id.tv_chart_detail_popup_bb_top).gone()
                        contentPopup.findViewById<TextView>(R.id.tv_chart_detail_popup_bb_bot).gone()
                    }

                    bottom.RSI?.let {
                        contentPopup.findViewById<TextView>(R.id.tv_RSI).visible()
                        contentPopup.findViewById<TextView>(R.id.tv_chart_detail_popup_rsi).apply {
                            text = Formatter.amountWithAccuracy(it.toDouble(), priceAccuracy)
                            visible()
                        }
                    } ?: kotlin.run {
                        contentPopup.findViewById<TextView>(R.id.tv_RSI).gone()
                        contentPopup.findViewById<TextView>(R.id.tv_chart_detail_popup_rsi).gone()
                    }

                    // The shared MACD label is shown by any of the three MACD values. The check
                    // after them hides it only when all three are null.
                    bottom.MACD?.let {
                        contentPopup.findViewById<TextView>(R.id.tv_MACD).visible()
                        contentPopup.findViewById<TextView>(R.id.tv_chart_detail_popup_macd_top).apply {
                            text = Formatter.amountWithAccuracy(it.toDouble(), priceAccuracy)
                            visible()
                        }
                    } ?: kotlin.run {
                        contentPopup.findViewById<TextView>(R.id.tv_chart_detail_popup_macd_top).gone()
                    }

                    bottom.MACDSignal?.let {
                        contentPopup.findViewById<TextView>(R.id.tv_MACD).visible()
                        contentPopup.findViewById<TextView>(R.id.tv_chart_detail_popup_macd_mid).apply {
                            text = Formatter.amountWithAccuracy(it.toDouble(), priceAccuracy)
                            visible()
                        }
                    } ?: kotlin.run {
                        contentPopup.findViewById<TextView>(R.id.tv_chart_detail_popup_macd_mid).gone()
                    }

                    bottom.MACDBar?.let {
                        contentPopup.findViewById<TextView>(R.id.tv_MACD).visible()
                        contentPopup.findViewById<TextView>(R.id.tv_chart_detail_popup_macd_bot).apply {
                            text = Formatter.amountWithAccuracy(it.toDouble(), priceAccuracy)
                            visible()
                        }
                    } ?: kotlin.run {
                        contentPopup.findViewById<TextView>(R.id.tv_chart_detail_popup_macd_bot).gone()
                    }

                    if (bottom.MACD == null && bottom.MACDSignal == null && bottom.MACDBar == null) {
                        contentPopup.findViewById<TextView>(R.id.tv_MACD).gone()
                    }

                    contentView.setOnClickListener { dismiss() }

                    // Each step catches and logs its own exception, so a failure to show the popup
                    // still lets the position update run.
                    try {
                        showAsDropDown(requireView().findViewById<View>(R.id.anchor_popup_left))
                    } catch (e: Exception) {
                        e.logException()
                    }
                    try {
                        contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
                        // Legend on the left: fixed offset, otherwise align the popup to the chart's right edge
                        val x = if (candlesChart.getPositionLegenda() == CustomCombinedChart.Position.LEFT)
                            8
                        else
                            candlesChart.getRightPointOfChart().toInt() - contentView.measuredWidth
                        update(requireView().findViewById<View>(R.id.anchor_popup_left), x, 0, width, height)
                    } catch (e: Exception) {
                        e.logException()
                    }

                }
            }

            override fun onNothingSelected() {
            }
        })
        candlesChart.fractionSize = fractionSize


        // 12 dp in pixels, used as the vertical gap between the candles button and the depth
        // popup.
        val paddingTop = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, resources.displayMetrics).toInt()
        val chartValueListener = object : OnDepthChartValueListener {
            override fun onNothingSelected() {
                chartDepthDetailPointPopup.dismiss()
            }

            // The hovered volume is in the base currency. RXCache converts it to the quote
            // currency so both are shown with their currency names.
            override fun onValueSelected(price: Double, volume: Double) {
                val volume2 = RXCache.convertCurrencyAmount(volume, symbolData.baseCurrencyName, symbolData.quoteCurrencyName)
                chartDepthDetailPointPopup.apply {
                    contentView.apply {
                        findViewById<TextView>(R.id.tv_chart_detail_popup_v1).text = Formatter.volumeChart(volume)
                        findViewById<TextView>(R.id.tv_chart_detail_popup_v2).text = Formatter.volumeChart(volume2)
                        findViewById<TextView>(R.id.tv_chart_detail_popup_price).text = Formatter.amountWithAccuracy(price, priceAccuracy)
                        findViewById<TextView>(R.id.price_legend).text = getString(R.string.price_level) + ":"
                        findViewById<TextView>(R.id.price_legend_v1).text = getString(R.string.volume) + " (${symbolData.baseCurrencyName}):"
                        findViewById<TextView>(R.id.price_legend_v2).text = getString(R.string.volume) + " (${symbolData.quoteCurrencyName}):"
                    }
                    showAsDropDown(requireView().findViewById(R.id.btn_chart_settings_candles), 0, paddingTop)
                }
            }
        }
        depthChart.setOnValueListener(chartValueListener)

        // This local presenter is the candles chart's and hides the screen's own. The period comes
        // from the button text through TextView.period; "D1" is used only when the button is
        // missing.
        val presenter = candlesChart.presenter as CandlesChartPresenter<ChartView>
        val period1 = requireView().findViewById<TextView>(R.id.btn_chart_settings_period)?.period() ?: Period.ONE_DAY.label

        presenter.setPeriod(period1)
    }

    /**
     * Pads the tab titles with three spaces on each side, the same padding the pager adapter gives
     * them.
     */
    private fun setupIndicatorWeightByHack() {
        val tab1 = requireView().findViewById<TabLayout>(R.id.detail_symbol_markets_tab).getTabAt(0)
        tab1?.text = "   " + this.getString(R.string.order_book) + "   "

        val tab2 = requireView().findViewById<TabLayout>(R.id.detail_symbol_markets_tab).getTabAt(1)
        tab2?.text = "   " + this.getString(R.string.times_amp_sales) + "   "
    }

    /**
     * Read by the indicators dialog. An empty Indicators is returned when the view model has none.
     */
    override fun getIndicators(): Indicators {
        return viewModel.getIndicators().value ?: Indicators()
    }

    /**
     * Stores the change, then tells the chart which overlay group changed. A null isTop() counts
     * as bottom.
     */
    override fun updateIndicator(indicator: Indicator) {
        viewModel.updateIndicator(indicator)
        if (indicator.isTop() == true) {
            chartSettingsListener?.topIndicatorIsChanged(indicator)
        } else {
            chartSettingsListener?.bottomIndicatorIsChanged(indicator)
        }
    }

    /**
     * Only stores the change; the chart is not notified.
     */
    override fun activeIndicatorIsChanged(indicator: Indicator) {
        viewModel.updateIndicator(indicator)
    }

    /**
     * While the dialog is open, the ticker and both bottom pages are paused;
     * indicatorFragmentIsClosed reverses this. The cast requires initBottomViews to have run,
     * otherwise it throws.
     */
    private fun showChartSettingsIndicatorsDialog() {
        presenter.unsubscribeFromTicker()
        val adapter = requireView().findViewById<NonSwipeableViewPager>(R.id.detail_host)?.adapter as MarketsSymbolDetailAdapter
        adapter.fragments.forEach {
            it.onVisibilityChanged(false)
        }

        IndicatorsDialog().also {
            it.show(childFragmentManager, it::class.java.simpleName)
            IndicatorsDialog.setIndicatorFragmentListener(this)
            chartSettingsIndicatorsDialog = it
        }
    }

    /**
     * Removes the dialog through a state-loss-tolerant transaction, which also works after state
     * has been saved.
     */
    override fun closeIndicatorFragment() {
        chartSettingsIndicatorsDialog?.apply {
            this@SymbolDetailFragmentPortrait.childFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        }
    }

    /**
     * Mirror of showChartSettingsIndicatorsDialog: it resumes both pages and subscribes to the
     * ticker again.
     */
    override fun indicatorFragmentIsClosed() {
        chartSettingsIndicatorsDialog = null
        val adapter = requireView().findViewById<NonSwipeableViewPager>(R.id.detail_host)?.adapter as MarketsSymbolDetailAdapter
        adapter.fragments.forEach {
            it.onVisibilityChanged(true)
        }
        presenter.subscribeToTicker(symbol)

    }

    /**
     * Builds the period bottom sheet with one button per Period value. Taps on a button update the
     * header button, the view model, the subscriptions and the chart.
     */
    private fun initChartSettingsPeriodDialog() {
        chartSettingsPeriodDialog = BottomSheetDialog(requireContext()).apply {
            val view = layoutInflater.inflate(R.layout.dialog_chart_settings_periods, null)
            setContentView(view)

            val paddingRight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, resources.displayMetrics).toInt()
            val heightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, resources.displayMetrics).toInt()
            val list = arrayListOf<TextView>()
            val periods = Period.values().map { it.label }

            // Two rows of five: the first row goes to top_settings, the second to bottom_settings
            for (i in 0..4) {
                for (j in 0..1) {
                    // The index runs across the row: i = 2, j = 1 gives 7, which is "D1" in the
                    // bottom row. The last column gets no right margin.
                    val textView = createChartSettingsPeriodItem(14f, periods[j * 5 + i], heightPx, if (i == 4) 0 else paddingRight)
                    when (j) {
                        0 -> {
                            view.findViewById<LinearLayout>(R.id.top_settings).addView(textView)
                        }
                        1 -> {
                            view.findViewById<LinearLayout>(R.id.bottom_settings).addView(textView)
                        }
                    }
                    // Holds every button so a tap can make the selection exclusive.
                    list.add(textView)

                    textView.setOnClickListener { view ->
                        if (currentVisibleChartType == ChartType.Depth) {
                            this.dismiss()
                            return@setOnClickListener
                        }

                        if (view.isSelected) {
                            this.dismiss()
                            return@setOnClickListener
                        }

                        requireView().findViewById<TextView>(R.id.btn_chart_settings_period).text = textView.text
                        viewModel.updatePeriod(textView.text.toString())

                        list.forEach {
                            it.isSelected = it == textView
                        }
                        AnalyticsManager.sendEvent(AnalyticsManager.Event.SymbolDetailGraphicTab, metricEventParentFragment, (view as TextView).text)

                        requireView().findViewById<TextView>(R.id.btn_chart_settings_indicatiors).visible()
                        // If the candles chart is on screen, it only changes its period. Otherwise
                        // the new period's candles are subscribed once per key and the candles
                        // chart is swapped in. Example: tapping "m5" gives the key "M5".
                        val fragment = childFragmentManager.findFragmentByTag(candlesChart.javaClass.simpleName)
                        if (fragment != null && fragment.isVisible) {
                            candlesChart.changePeriod(view.period())

                        } else {
                            view.period().let {
                                if (!SymbolDetailFragmentPortrait.periods.contains(it)) {
                                    PublicSubscriptionManager.subscribeCandles(symbol, it)
                                    SymbolDetailFragmentPortrait.periods.add(it)
                                }
                            }

                            changeChart(candlesChart)
                        }
                        this.dismiss()
                    }
                }
            }
        }
    }

    /**
     * Zero width with weight 1 makes the buttons in a row share its width equally. A button starts
     * selected when its text equals the current period label.
     */
    private fun createChartSettingsPeriodItem(txtSize: Float, txt: String, height: Int, margin: Int): TextView {
        return TextView(context).also {
            it.text = txt
            it.setTextSize(TypedValue.COMPLEX_UNIT_DIP, txtSize)

            val layoutParams = LinearLayout.LayoutParams(0, height).also {
                it.setMargins(0, 0, margin, 0)
                it.weight = 1f
            }
            it.layoutParams = layoutParams
            it.background = it.resources.getDrawable(R.drawable.btn_chart_settings_period_background)
            it.gravity = Gravity.CENTER
            it.isSelected = txt == viewModel.period.value?.label
            it.setTextColor(ResourcesCompat.getColorStateList(it.resources, R.color.button_text_color, null))

            // View.foreground is available on plain views only from API 23, so older devices get
            // no ripple.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                it.foreground = DrawableUtils.getSelectedItemDrawable(it.context)
            }
        }

    }

    /**
     * Both popups are non-focusable and wrap their content. The depth popup starts with "V1", "V2"
     * and "P" placeholders set to 0.0 until a value is selected.
     */
    private fun initChartDetailPointPopup() {
        LayoutInflater.from(context).inflate(R.layout.popup_chart_detail, null).also { contentView ->
            chartDetailPointPopup = PopupWindow(
                    contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    false
            )
        }
        LayoutInflater.from(context).inflate(R.layout.popup_chart_depth_detail, null).also { contentView ->
            chartDepthDetailPointPopup = PopupWindow(
                    contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    false
            )
            contentView.apply {
                findViewById<TextView>(R.id.tv_chart_detail_popup_v1).text = formatChartDetailValue("V1", "0.0")
                findViewById<TextView>(R.id.tv_chart_detail_popup_v2).text = formatChartDetailValue("V2", "0.0")
                findViewById<TextView>(R.id.tv_chart_detail_popup_price).text = formatChartDetailValue("P", "0.0")
            }
        }
    }

    /**
     * "V1 0.0" has a name length of 2: chars 0 to 2 get the dimmed color and chars 3 to the end
     * get the primary color, so the space is skipped.
     */
    private fun formatChartDetailValue(name: String, value: String): SpannableString {
        return SpannableString("$name $value").also {
            it.setSpan(ForegroundColorSpan(requireContext().color(R.color.textPrimary_50)), 0, name.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            it.setSpan(ForegroundColorSpan(requireContext().color(R.color.textPrimary)), name.length + 1, it.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        }
    }

    /**
     * Restores the button selection and alpha from the shared chartType, then wires the type,
     * period and indicators buttons. In depth mode period and indicators are dimmed and their taps
     * are ignored.
     */
    private fun initChartSettingsButtons() {

        requireView().findViewById<ImageButton>(R.id.btn_chart_settings_candles).selected(false)
        requireView().findViewById<ImageButton>(R.id.btn_chart_settings_depth).selected(false)
        requireView().findViewById<ImageButton>(R.id.btn_chart_settings_line).selected(false)

        when (chartType) {
            ChartType.Candles -> {
                requireView().findViewById<TextView>(R.id.btn_chart_settings_indicatiors).alpha = 1f
                requireView().findViewById<TextView>(R.id.btn_chart_settings_period).alpha = 1f
                requireView().findViewById<ImageButton>(R.id.btn_chart_settings_candles).selected(true)
            }
            ChartType.Lines -> {
                requireView().findViewById<TextView>(R.id.btn_chart_settings_indicatiors).alpha = 1f
                requireView().findViewById<TextView>(R.id.btn_chart_settings_period).alpha = 1f
                requireView().findViewById<ImageButton>(R.id.btn_chart_settings_line).selected(true)
            }
            ChartType.Depth -> {
                requireView().findViewById<TextView>(R.id.btn_chart_settings_indicatiors).alpha = 0.5f
                requireView().findViewById<TextView>(R.id.btn_chart_settings_period).alpha = 0.5f
                requireView().findViewById<ImageButton>(R.id.btn_chart_settings_depth).selected(true)
            }
        }

        // Makes period and indicators clickable again. Acts only when candles is not already
        // selected. The chart is replaced only when the candles fragment is not already added,
        // since lines use the same fragment.
        requireView().findViewById<ImageButton>(R.id.btn_chart_settings_candles).setOnClickListener {
            requireView().findViewById<TextView>(R.id.btn_chart_settings_period).isClickable = true
            requireView().findViewById<TextView>(R.id.btn_chart_settings_indicatiors).isClickable = true
            if (!it.isSelected) {
                requireView().findViewById<TextView>(R.id.btn_chart_settings_period).alpha = 1f
                (it as ImageButton).selected(true)
                requireView().findViewById<ImageButton>(R.id.btn_chart_settings_depth).selected(false)
                requireView().findViewById<ImageButton>(R.id.btn_chart_settings_line).selected(false)

                AnalyticsManager.sendEvent(AnalyticsManager.Event.SymbolDetailGraphicTab, metricEventParentFragment, requireView().findViewById<TextView>(R.id.btn_chart_settings_period).text)

                if (childFragmentManager.findFragmentByTag(candlesChart.javaClass.simpleName) == null) {
                    changeChart(candlesChart)
                }
                chartType = ChartType.Candles
                currentVisibleChartType = ChartType.Candles
                chartSettingsListener?.candlesChartSelected()
                hideChartDetailsPopup()
            }
            hidePopUp()
            // The indicators button stays dimmed while the period button reads the localized
            // "line" text, ignoring case.
            if (requireView().findViewById<TextView>(R.id.btn_chart_settings_period).text.toString().equals(getString(R.string.line), true)) {
                requireView().findViewById<TextView>(R.id.btn_chart_settings_indicatiors).alpha = 0.5f
            } else {
                requireView().findViewById<TextView>(R.id.btn_chart_settings_indicatiors).alpha = 1f
            }
        }
        // Makes period and indicators unclickable and always swaps in the depth chart when depth
        // was not selected.
        requireView().findViewById<ImageButton>(R.id.btn_chart_settings_depth).setOnClickListener {
            requireView().findViewById<TextView>(R.id.btn_chart_settings_period).isClickable = false
            requireView().findViewById<TextView>(R.id.btn_chart_settings_indicatiors).isClickable = false
            if (!it.isSelected) {
                (it as ImageButton).selected(true)
                requireView().findViewById<ImageButton>(R.id.btn_chart_settings_candles).selected(false)
                requireView().findViewById<ImageButton>(R.id.btn_chart_settings_line).selected(false)

                AnalyticsManager.sendEvent(AnalyticsManager.Event.SymbolDetailGraphicTab, metricEventParentFragment, "Depth")

                chartType = ChartType.Depth
                currentVisibleChartType = ChartType.Depth
                changeChart(depthChart)
                hideChartDetailsPopup()
            }
            hidePopUp()
            requireView().findViewById<TextView>(R.id.btn_chart_settings_period).alpha = 0.5f
            requireView().findViewById<TextView>(R.id.btn_chart_settings_indicatiors).alpha = 0.5f
        }
        requireView().findViewById<ImageButton>(R.id.btn_chart_settings_line).setOnClickListener {
            requireView().findViewById<TextView>(R.id.btn_chart_settings_period).isClickable = true
            requireView().findViewById<TextView>(R.id.btn_chart_settings_indicatiors).isClickable = true
            if (!it.isSelected) {
                requireView().findViewById<TextView>(R.id.btn_chart_settings_indicatiors).alpha = 1f
                requireView().findViewById<TextView>(R.id.btn_chart_settings_period).alpha = 1f
                (it as ImageButton).selected(true)
                requireView().findViewById<ImageButton>(R.id.btn_chart_settings_candles).selected(false)
                requireView().findViewById<ImageButton>(R.id.btn_chart_settings_depth).selected(false)

                chartType = ChartType.Lines
                currentVisibleChartType = ChartType.Lines
                if (childFragmentManager.findFragmentByTag(candlesChart.javaClass.simpleName) == null) {
                    changeChart(candlesChart)
                }
                chartSettingsListener?.lineChartSelected()
                hideChartDetailsPopup()
            }
        }

        // Shows the stored period label, or "D1" when none is set.
        requireView().findViewById<TextView>(R.id.btn_chart_settings_period).text = viewModel.period.value?.label ?: Period.ONE_DAY.label
        requireView().findViewById<TextView>(R.id.btn_chart_settings_period).setOnClickListener {
            if (!requireView().findViewById<ImageButton>(R.id.btn_chart_settings_depth).isSelected) {
                chartSettingsPeriodDialog.show()
                hideChartDetailsPopup()
            }
        }

        requireView().findViewById<TextView>(R.id.btn_chart_settings_indicatiors).setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.SymbolDetailIndicatorsClicked)
            // Indicators open only outside depth mode and when the period text is not "line",
            // ignoring case.
            if (!requireView().findViewById<ImageButton>(R.id.btn_chart_settings_depth).isSelected && !requireView().findViewById<TextView>(R.id.btn_chart_settings_period).text.toString().equals("line", true)) {
                showChartSettingsIndicatorsDialog()
            }
        }
    }

    private fun hideChartDetailsPopup() {
        chartDepthDetailPointPopup.dismiss()
        chartDetailPointPopup.dismiss()
    }

    /**
     * Keeps the selection state and the tint together: textPrimary when selected, the dimmed color
     * otherwise.
     */
    private fun ImageButton.selected(isSelected: Boolean) {
        this.isSelected = isSelected

        this.setColorFilter(
                if (isSelected) {
                    this.resources.getColor(R.color.textPrimary)
                } else {
                    this.resources.getColor(R.color.textAdditional_50)
                },
                PorterDuff.Mode.SRC_IN
        )
    }

    /**
     * Only reconnection is handled. An empty topViews returns right after the ticker resubscribe,
     * before the bottom page and order book are resubscribed.
     */
    override fun onNetworkChanged(connected: Boolean) {
        if (connected) {
            presenter.subscribeToTicker(symbol)
            if (topViews.isEmpty()) {
                return
            }
            topViews.forEach {
                if (it is BaseFragmentNavigation)
                    it.onNetworkChanged(true)
            }
            if (::bottomView.isInitialized) {
                (bottomView as BaseFragmentNavigation).onNetworkChanged(true)
            }
            PublicSubscriptionManager.subscribeOrderbook(symbol)
        }
    }

    /**
     * Mirrors onResume: the presenter is detached, the order book unsubscribed and the popups
     * hidden.
     */
    override fun onPause() {
        presenter.detach()
        PublicSubscriptionManager.unsubscribeOrderbook(symbol)
        hidePopUp()
        super.onPause()
    }

    /**
     * Leaving with depth on makes the next screen open with candles. Popups are closed, and back
     * is always allowed.
     */
    override fun canGoBack(): Boolean {
        if (chartType == ChartType.Depth) {
            chartType = ChartType.Candles
        }
        if (chartDepthDetailPointPopup.isShowing)
            chartDepthDetailPointPopup.dismiss()
        if (chartDetailPointPopup.isShowing)
            chartDetailPointPopup.dismiss()
        return true
    }

    /**
     * The listener compares each offset with the previous one. Example: previous offset 0 and new
     * offset -12 give a delta of 12, which is above 5, so the popups close.
     */
    override fun onResume() {
        super.onResume()
        PublicSubscriptionManager.subscribeOrderbook(symbol)
        presenter.attach(this)
        presenter.subscribeToTicker(symbol)
        requireView().findViewById<AppBarLayout>(R.id.layout_symbol_appbar).addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener() { _, verticalOffset ->
            // Dismiss the popups once the app bar has scrolled noticeably
            if (abs(this.scrollDelta - verticalOffset) > MINIMUM_DELTA_SCROLL) {
                if (chartDepthDetailPointPopup.isShowing)
                    chartDepthDetailPointPopup.dismiss()
                if (chartDetailPointPopup.isShowing)
                    chartDetailPointPopup.dismiss()
            }
            this.scrollDelta = verticalOffset
        })
    }

    /**
     * Unsubscribes every period in the shared set for this symbol, including the default "M1".
     */
    override fun onDetach() {
        topViews.clear()
        periods.forEach { period ->
            PublicSubscriptionManager.unsubscribeCandles(symbol, period)
        }
        super.onDetach()
    }

    /**
     * dispose is final and the disposable cannot be used again. onDestroyView, which runs earlier,
     * only clears it.
     */
    override fun onDestroy() {
        chartSettingsListener = null
        compositeDisposable.dispose()
        super.onDestroy()
    }

    /**
     * Scrolling to the bottom turns on the bottom pages and switches off everything in topViews,
     * so onTick stops updating the header.
     */
    override fun onBottomReached() {
        if (::bottomView.isInitialized)
            bottomView.onVisible()
        topViews.forEach {
            it.onVisibilityChanged(false)
        }
        currentScrollState = CurrentScrollState.BOTTOM
    }

    /**
     * Only the ticker view is turned back on; chart fragments in topViews are not re-notified
     * here.
     */
    override fun onTopReached() {
        if (::bottomView.isInitialized)
            bottomView.onInvisible()
        tickerView.onVisibilityChanged(true)
        currentScrollState = CurrentScrollState.TOP
    }

    /**
     * Ignores ticks while the ticker view is hidden, when the ticker is null, and for other
     * symbols. Each accepted tick refreshes low/high, price, 24h volume in BTC and the change
     * since open.
     */
    override fun onTick(symbol: String, ticker: mob.exchange.tech.conn.data.network.sockets.dto.response.trade.Ticker?) {
        if (!tickerView.isVisisble || ticker == null) {
            return
        }
        if (symbol != this.symbol)
            return

        val newPrice = ticker.last ?: 0.0


        // Example: 100 candles with x = 99.0 selected means the last candle is selected, so its
        // popup close follows the live price.
        if (selectedCandle.toInt() == candlesChart.getDataSetSize() - 1) {
            chartDetailPointPopup.contentView.findViewById<TextView>(R.id.tv_chart_detail_popup_c).text = Formatter.amountWithAccuracy(newPrice, priceAccuracy)
        }

        if (previousPrice == 0.0) {
            previousPrice = newPrice
        }

        val symbolData = RXCache.getSymbol(symbol)
        // A missing tick size becomes 0.0, whose decimal form "0.0" has scale 1.
        fractionSize = BigDecimal((symbolData?.tickSize ?: 0.0).toString()).scale()

        val low = ticker.low.scale(fractionSize)
        val high = ticker.high.scale(fractionSize)
        requireView().findViewById<TextView>(R.id.text_low).text = formatVolumeText(getString(R.string.low), low)
        requireView().findViewById<TextView>(R.id.text_high).text = formatVolumeText(getString(R.string.high), high)


        candlesChart.fractionSize = fractionSize
        requireView().findViewById<TextView>(R.id.detail_symbol_price).text = Formatter.amountWithAccuracy(newPrice, priceAccuracy)

        requireView().findViewById<TextView>(R.id.detail_symbol_volume).text = formatVolumeText(getString(R.string.vol24) + ", BTC", Formatter.amountMarkets(RXCache.getVolumeFromTicker(symbol, ticker)))

        val firstPrice = ticker.open ?: 0.0
        val lastPrice = ticker.last ?: 0.0
        val diff = lastPrice - firstPrice

        // Example: open 200 and last 190 give diff -10 and -5.00%. Open 0 with last 0 gives NaN,
        // which is reset to 0.
        var percents = diff / firstPrice * 100
        if (percents.isNaN()) percents = 0.0
        val percentStr = String.format(Locale.US, "%+.2f%%", percents)

        try {
            when {
                // Changes within ±0.01% show a neutral "0%". Example: open 10000 and last 10000.5
                // give 0.005%.
                abs(percents) <= 0.01 -> {
                    requireView().findViewById<TextView>(R.id.detail_symbol_diff_percents).text = "0%"
                    requireView().findViewById<TextView>(R.id.detail_symbol_diff_percents).setTextColor(requireContext().color(R.color.textPrimary_50))
                    requireView().findViewById<TextView>(R.id.detail_symbol_diff).setTextColor(requireContext().color(R.color.textPrimary_50))
                }
                diff < 0 -> {
                    requireView().findViewById<TextView>(R.id.detail_symbol_diff_percents).text = percentStr
                    requireView().findViewById<TextView>(R.id.detail_symbol_diff_percents).setTextColor(requireContext().color(R.color.negative))
                    requireView().findViewById<TextView>(R.id.detail_symbol_diff).setTextColor(requireContext().color(R.color.negative))
                }
                diff > 0 -> {
                    requireView().findViewById<TextView>(R.id.detail_symbol_diff_percents).text = percentStr
                    requireView().findViewById<TextView>(R.id.detail_symbol_diff_percents).setTextColor(requireContext().color(R.color.positive))
                    requireView().findViewById<TextView>(R.id.detail_symbol_diff).setTextColor(requireContext().color(R.color.positive))
                }
            }
            requireView().findViewById<TextView>(R.id.detail_symbol_diff).text = Formatter.amountWithAccuracy(diff, priceAccuracy)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        previousPrice = newPrice
    }

    override fun showError(error: String) {
        with(ErrorWrapper) { toast(error) }
    }

    override fun showLoading() {
    }

    override fun hideLoading() {
    }

    /**
     * Uses the period from the button text, records it in the shared set without subscribing, and
     * tags the fragment by class name so it can be found later.
     */
    private fun changeChart(chart: ChartsFragment) {
        val newPeriod = requireView().findViewById<TextView>(R.id.btn_chart_settings_period).period()
        chart.arguments?.period(newPeriod)
        periods.add(newPeriod)
        childFragmentManager.beginTransaction()
                .replace(R.id.detail_candles_host, chart, chart.javaClass.simpleName)
                .commitAllowingStateLoss()
        topViews.add(chart)
    }

    /**
     * Finds order book pages among the child fragments, which include the pager pages, and
     * forwards the chart's translating state to them.
     */
    fun chartTranslating(isTranslating: Boolean) {
        childFragmentManager.fragments.forEach { fragment ->
            if (fragment is DetailOrderbook) {
                fragment.chartTranslating(isTranslating)
            }
        }
    }

    private fun updateFavorite() {
        requireView().findViewById<ImageButton>(R.id.btn_favorite).setImageResource(
                if (Settings.isFavorite(symbol)) {
                    R.drawable.ic_favorite_true
                } else {
                    R.drawable.ic_favorite_false
                }
        )
    }

    /**
     * Replaces this screen in the exchange flow with trading for the symbol, keeping whatever
     * margin tab TradesFragment has as current.
     */
    private fun toTrades(isBuy: Boolean) {
        Navigation.replaceMyself(
                TradesFragment.getInstance(symbol, isBuy, TradesFragment.isCurrentTabMargin), FlowTag.EXCHANGE
        )
    }

    /**
     * Gives the chart a new bundle holding only the symbol. The period is added later through
     * Bundle.period.
     */
    private fun provideFragment(fragment: BaseFragmentNavigation): BaseFragmentNavigation {
        return fragment.also {
            it.arguments = Bundle().apply {
                putString(TAG.SYMBOL.tag, symbol)
            }
        }
    }

    /**
     * A visibility flag that onTick checks before updating the header.
     */
    class Ticker : VisibilityListener {

        var isVisisble = false

        override fun onVisibilityChanged(visible: Boolean) {
            isVisisble = visible
        }
    }

    val tickerView = Ticker()

    /**
     * A set, so adding the same chart again on every switch keeps a single entry.
     */
    val topViews = mutableSetOf<VisibilityListener>()
    /**
     * Last app bar offset seen by the listener in onResume.
     */
    private var scrollDelta = 0
    private var compositeDisposable = CompositeDisposable()

    enum class ChartType {
        Candles,
        Lines,
        Depth
    }

    fun hidePopUp() {
        chartDetailPointPopup.dismiss()
        chartDepthDetailPointPopup.dismiss()
    }

    fun Bundle.period(period: String) {
        this.putString(TAG.PERIOD.tag, period)
    }

    /**
     * Turns button text into a server period key. "M1" (month) becomes "1M". "m1" (minute) is
     * upper-cased to "M1". "W1" becomes "D7". Any case of "line" becomes "M1".
     */
    fun TextView.period(): String {
        val symbolPeriod = if (this.text.toString() == "M1") "1M" else this.text.toString().uppercase(Locale.getDefault())
        return when (symbolPeriod) {
            "W1" -> "D7"
            "LINE" -> {
                "M1"
            }
            else -> {
                symbolPeriod
            }
        }
    }

    /**
     * Same mapping, but it is checked before upper-casing, so "m1" gives "M1", "M1" gives "1M",
     * and only an upper-case "LINE" becomes "M1".
     */
    private fun period(period: String): String {
        return when (period) {
            "M1" -> "1M"
            "W1" -> "D7"
            "LINE" -> "M1"
            else -> period
        }.uppercase(Locale.getDefault())
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Reading the lazy property here builds the candles chart if it was never built.
        topViews.remove(candlesChart)

        chartSettingsPeriodDialog.dismiss()
        hideChartDetailsPopup()
        compositeDisposable.clear()
    }

    /**
     * Formats "name value" with the name dimmed and the value in the primary color. The span for
     * the value starts after the separating space.
     */
    private fun formatVolumeText(name: String, value: String): SpannableString {
        return SpannableString("$name $value").also {
            it.setSpan(ForegroundColorSpan(requireContext().color(R.color.textPrimary_50)), 0, name.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            it.setSpan(ForegroundColorSpan(requireContext().color(R.color.textPrimary)), name.length + 1, it.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        }
    }

    /**
     * Left empty in this screen.
     */
    override fun changeOrientation() {
    }

}
