/*
 * Landscape symbol-detail screen: a ticker header (price, change, low/high, volume), one chart
 * child fragment (candles/lines share one fragment, depth has its own), a period picker dialog, an
 * indicators dialog and value popups shown when a chart point is selected. State is shared beyond
 * this instance: the companion `periods` set, the static chart type on
 * SymbolDetailFragmentPortrait, and an activity-scoped view model holding period and indicators.
 * onCreateView reads the symbol and computes price accuracy. onViewCreated must build the popups
 * and period dialog before wiring the buttons, then place the chart and its listeners. onResume
 * attaches the presenter and subscribes to ticker and trades; onDetach unsubscribes candles for
 * every recorded period plus trades and ticker.
 */
package mob.exchange.tech.conn.ui.fragments.charts.symboldetail

import android.app.AlertDialog
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.util.TypedValue.COMPLEX_UNIT_DIP
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.View.MeasureSpec.UNSPECIFIED
import android.view.View.MeasureSpec.makeMeasureSpec
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import io.reactivex.disposables.CompositeDisposable

import java.util.Locale

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.data.network.rest.dto.SymbolResponse
import mob.exchange.tech.conn.data.network.sockets.datasource.public_.PublicSubscriptionManager
import mob.exchange.tech.conn.domain.models.common.TAG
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
import mob.exchange.tech.conn.ui.fragments.charts.presenters.detail.CandlesChartPresenter
import mob.exchange.tech.conn.ui.fragments.charts.presenters.detail.SymbolDetailPresenter
import mob.exchange.tech.conn.ui.fragments.markets.MarketsFragment
import mob.exchange.tech.conn.ui.views.InteractiveScrollView
import mob.exchange.tech.conn.ui.views.charts.CustomCombinedChart
import mob.exchange.tech.conn.ui.views.detail.ChartView
import mob.exchange.tech.conn.ui.views.detail.SymbolDetailView
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.DrawableUtils
import mob.exchange.tech.conn.utils.ErrorWrapper
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.logException
import mob.exchange.tech.conn.utils.extensions.color
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.scale
import mob.exchange.tech.conn.utils.extensions.visible

class SymbolDetailFragmentHorizontal : BaseFragmentNavigation(), SymbolDetailView,
  InteractiveScrollView.OnBottomReachedListener, InteractiveScrollView.OnTopReachedListener,
  IndicatorsDialog.IndicatorFragment, SymbolDetailFragmentProvider{

  /**
   * Told it is visible when the scroll reaches the bottom and invisible at the top; callers check
   * isInitialized because nothing here assigns it.
   */
  lateinit var bottomView : OnScreenListener

  /**
   * Filled and positioned by the candles value listener each time a point is selected; created in
   * initChartDetailPointPopup.
   */
  private lateinit var chartDetailPointPopup: PopupWindow
  private lateinit var chartDepthDetailPointPopup: PopupWindow

  companion object {
    /**
     * Shared by every instance of this class: period codes for which candle data is subscribed or
     * requested. subscribeCandles is skipped for codes already present, and onDetach unsubscribes
     * each code for the current symbol.
     */
    var periods = mutableSetOf("M1")
  }

  /**
   * Non-null only while the indicators dialog is open; it is cleared in indicatorFragmentIsClosed,
   * which also resumes the ticker subscription.
   */
  private var chartSettingsIndicatorsDialog: IndicatorsDialog? = null

  /**
   * Set to the candles chart when candlesChart is first built; indicator and line/candle mode
   * changes are routed through it. Nulled in onDestroy.
   */
  private var chartSettingsListener: ChartSettingsListener? = null

  /**
   * Compared with MarketsFragment's simple name to pick the analytics prefix "Markets_" or
   * "Trades_"; it is assigned only when the fragment has arguments.
   */
  lateinit var parent : String

  /**
   * Attached in onResume and detached in onPause; its ticker subscription is dropped while the
   * indicators dialog is open.
   */
  private val presenter = SymbolDetailPresenter<SymbolDetailView>()

  private lateinit var chartSettingsPeriodDialog: AlertDialog

  /**
   * Mirrors the scroll position: onTopReached sets TOP and onBottomReached sets BOTTOM.
   */
  var currentScrollState : SymbolDetailFragmentPortrait.CurrentScrollState = SymbolDetailFragmentPortrait.CurrentScrollState.TOP


  /**
   * Decimal places for prices, taken as the BigDecimal scale of the symbol's tickSize, e.g. 0.01
   * -> 2; it stays 0 if the symbol is not cached.
   */
  private var priceAccuracy: Int = 0
  /**
   * Replaced by the "symbol" argument in onCreateView, which falls back to "null" when the key is
   * missing.
   */
  var symbol = "null/btc"

  /**
   * Resolved on first access from the activity's store, so period and indicators survive this
   * fragment being recreated within the same activity.
   */
  private val viewModel by lazy(SharedSymbolDetailViewModelInitializer(this, null, ActivityViewModelStoreOwner(this), null))

  /**
   * Built on first access: arguments carry the symbol plus the converted period (ONE_DAY's label
   * when the view model has none). The chart becomes chartSettingsListener, and the indicators are
   * filled, stored back and pushed to it. requireContext means first access must happen while
   * attached; onTick also triggers it.
   */
  val candlesChart by lazy {
    (provideFragment(CandlesChart()) as CandlesChart).also { chart ->
      chart.arguments?.period(period(viewModel.period.value?.label ?: Period.ONE_DAY.label))
      chartSettingsListener = chart
      val indicators = viewModel.getIndicators().value?:Indicators()
      indicators.fillIndicators(requireContext())
      viewModel.setIndicators(indicators)
      chartSettingsListener?.setIndicators(indicators)
    }
  }

  private val depthChart by lazy {
    // Built on first access with only the symbol argument; no period is written until changeChart
    // places it.
    provideFragment(DepthChart()) as DepthChart
  }

  /**
   * Ticker updates are applied only while this flag is true; top/bottom scroll callbacks toggle it
   * through topViews.
   */
  val tickerView = Ticker()
  /**
   * Receives visibility on every top/bottom change. It holds the ticker flag and each chart placed
   * by changeChart; being a set, placing the same chart again does not add a duplicate. It is
   * cleared in onDetach.
   */
  val topViews : MutableSet<VisibilityListener> = mutableSetOf()


  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    val view = inflater.inflate(R.layout.fragment_symbol_detail_horizontal, container, false)

    // Must run before getSymbolInfo, which looks up the cache by this symbol.
    arguments?.let { arg ->
      symbol = arg.getString("symbol", "null")
      parent = arg.getString(TAG.PARENT.tag) ?: MarketsFragment::class.java.simpleName
    }
    topViews.add(tickerView)
    getSymbolInfo()
    return view
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    // Order matters: the popups and period dialog are lateinit and are used by the button
    // listeners wired next.
    initChartDetailPointPopup()
    initChartSettingsPeriodDialog()
    initChartSettingsButtons()
    arguments?.let {
      // Posted to the main looper so the period dialog opens after the current setup pass; it
      // opens only when the "period" argument is true.
      Handler(Looper.getMainLooper()).post {
        if (it.getBoolean("period")) {
          chartSettingsPeriodDialog.show()
        }
      }
    }

    // Zero means "no price yet", so the next tick seeds it with its own last price.
    previousPrice = 0.0
    updateFavorite()

    // Without a cached symbol and ticker the method stops here: no chart is placed, no listeners
    // are set, and the header stays empty.
    val symbolData = RXCache.getSymbol(symbol) ?: return
    val ticker = RXCache.getTicker(symbol) ?: return
    // onTick ignores calls while the ticker flag is false, so the flag is forced on to fill the
    // header once from the cached ticker and then restored.
    val oldTickerVisible = tickerView.isVisible
    tickerView.isVisible = true
    onTick(symbol, ticker)
    tickerView.isVisible = oldTickerVisible

    // Candles and Lines both show candlesChart; any other stored type is normalised to Depth and
    // shows depthChart.
    changeChart(with(SymbolDetailFragmentPortrait){
      when (chartType) {
        SymbolDetailFragmentPortrait.ChartType.Candles -> {
          chartType = SymbolDetailFragmentPortrait.ChartType.Candles
          candlesChart
        }
        SymbolDetailFragmentPortrait.ChartType.Lines -> {
          chartType = SymbolDetailFragmentPortrait.ChartType.Lines
          candlesChart
        }
        else -> {
          chartType = SymbolDetailFragmentPortrait.ChartType.Depth
          depthChart
        }

      }
    })

    onTopReached()

    // On point selection the OHLC and volume rows are filled; each indicator row is shown only
    // when its value is non-null, then the popup is placed near the chart's left anchor.
    candlesChart.setOnValueListener(object : OnChartValueListener {
      override fun onValueSelected(
        candle: CandleDataModel,
        topIndicators: TopBarDataModel,
        bottomIndicators: BottomBarDataModel,
        x: Float
      ) {
        with(chartDetailPointPopup){
          val popupView = this.contentView
          // A falling candle (open > close) gets the negative colour; rising and flat candles
          // (open == close) get the positive one.
          val color = popupView.resources.getColor(if (candle.open > candle.close) R.color.negative else R.color.positive)
          popupView.findViewById<TextView>(R.id.tv_chart_detail_popup_o).apply {
            text = Formatter.amountWithAccuracy(candle.open, priceAccuracy)
            setTextColor(color)
          }
          popupView.findViewById<TextView>(R.id.tv_chart_detail_popup_h).apply {
            text = Formatter.amountWithAccuracy(candle.high, priceAccuracy)
            setTextColor(color)
          }
          popupView.findViewById<TextView>(R.id.tv_chart_detail_popup_l).apply {
            text = Formatter.amountWithAccuracy(candle.low, priceAccuracy)
            setTextColor(color)
          }
          popupView.findViewById<TextView>(R.id.tv_chart_detail_popup_c).apply {
            text = Formatter.amountWithAccuracy(candle.close, priceAccuracy)
            setTextColor(color)
          }
          popupView.findViewById<TextView>(R.id.tv_chart_detail_popup_v).apply {
            // Volume is labelled with the quote currency name from the cached symbol.
            text = Formatter.volumeChart(candle.volume) + " " + symbolData.quoteCurrencyName
            setTextColor(color)
          }

          if (topIndicators.MA != null) {
            popupView.findViewById<TextView>(R.id.tv_MA).visible()
            popupView.findViewById<TextView>(R.id.tv_chart_detail_popup_ma).apply {
              text = Formatter.amountWithAccuracy(topIndicators.MA!!.toDouble(), priceAccuracy)
              visible()
            }
          } else {
            popupView.findViewById<TextView>(R.id.tv_chart_detail_popup_ma).gone()
            popupView.findViewById<TextView>(R.id.tv_MA).gone()
          }
          if (topIndicators.EMA != null) {
            popupView.findViewById<TextView>(R.id.tv_EMA).visible()
            popupView.findViewById<TextView>(R.id.tv_chart_detail_popup_ema).apply {
              visible()
              text =
                Formatter.amountWithAccuracy(topIndicators.EMA!!.toDouble(), priceAccuracy)
            }
          } else {
            popupView.findViewById<TextView>(R.id.tv_chart_detail_popup_ema).gone()
            popupView.findViewById<TextView>(R.id.tv_EMA).gone()
          }
          // The Bollinger array is read as index 0 middle, 1 top, 2 bottom, so it must hold at
          // least three values.
          if (topIndicators.bb != null) {
            popupView.findViewById<TextView>(R.id.tv_BB).visible()
            popupView.findViewById<TextView>(R.id.tv_chart_detail_popup_bb_mid).apply {
              text = Formatter.amountWithAccuracy(topIndicators.bb!![0].toDouble(), priceAccuracy)
              visible()
            }
            popupView.findViewById<TextView>(R.id.tv_chart_detail_popup_bb_top).apply {
              text = Formatter.amountWithAccuracy(topIndicators.bb!![1].toDouble(), priceAccuracy)
              visible()
            }
            popupView.findViewById<TextView>(R.id.tv_chart_detail_popup_bb_bot).apply {
              text = Formatter.amountWithAccuracy(topIndicators.bb!![2].toDouble(), priceAccuracy)
              visible()
            }
          } else {
            popupView.findViewById<TextView>(R.id.tv_BB).gone()
            popupView.findViewById<TextView>(R.id.tv_chart_detail_popup_bb_mid).gone()
            popupView.findViewById<TextView>(R.id.tv_chart_detail_popup_bb_top).gone()
            popupView.findViewById<TextView>(R.id.tv_chart_detail_popup_bb_bot).gone()
          }

          if (bottomIndicators.RSI != null) {
            popupView.findViewById<TextView>(R.id.tv_RSI).visible()
            popupView.findViewById<TextView>(R.id.tv_chart_detail_popup_rsi).apply {
              // RSI is formatted with the price accuracy, like the price indicators.
              text = Formatter.amountWithAccuracy(bottomIndicators.RSI!!.toDouble(), priceAccuracy)
              visible()
            }
          } else {
            popupView.findViewById<TextView>(R.id.tv_RSI).gone()
            popupView.findViewById<TextView>(R.id.tv_chart_detail_popup_rsi).gone()
          }

          // The shared MACD label is shown if any of line, signal or bar is present; it is hidden
          // only when all three are null, as checked below.
          if (bottomIndicators.MACD != null) {
            popupView.findViewById<TextView>(R.id.tv_MACD).visible()
            popupView.findViewById<TextView>(R.id.tv_chart_detail_popup_macd_top).apply {
              text = Formatter.amountWithAccuracy(bottomIndicators.MACD!!.toDouble(), priceAccuracy)
              visible()
            }
          } else {
            popupView.findViewById<TextView>(R.id.tv_chart_detail_popup_macd_top).gone()
          }
          if (bottomIndicators.MACDSignal != null) {
            popupView.findViewById<TextView>(R.id.tv_MACD).visible()
            popupView.findViewById<TextView>(R.id.tv_chart_detail_popup_macd_mid).apply {
              text = Formatter.amountWithAccuracy(bottomIndicators.MACDSignal!!.toDouble(), priceAccuracy)
              visible()
            }
          } else {
            popupView.findViewById<TextView>(R.id.tv_chart_detail_popup_macd_mid).gone()
          }
          if (bottomIndicators.MACDBar != null) {
            popupView.findViewById<TextView>(R.id.tv_MACD).visible()
            popupView.findViewById<TextView>(R.id.tv_chart_detail_popup_macd_bot).apply {
              text = Formatter.amountWithAccuracy(bottomIndicators.MACDBar!!.toDouble(), priceAccuracy)
              visible()
            }
          } else {
            popupView.findViewById<TextView>(R.id.tv_chart_detail_popup_macd_bot).gone()
          }

          if (bottomIndicators.MACD == null && bottomIndicators.MACDSignal == null && bottomIndicators.MACDBar == null) {
            popupView.findViewById<TextView>(R.id.tv_MACD).gone()

          }
          popupView.setOnClickListener{
            dismiss()
          }
          // A failure to show is logged and the listener goes on to the positioning step instead
          // of throwing.
          try {
            showAsDropDown(requireView().findViewById(R.id.anchor_popup_left))
          } catch (error: Exception) {
            error.logException()
          }

          try {
            // UNSPECIFIED specs let the popup report its natural width, which the x offset below
            // subtracts.
            popupView.measure(makeMeasureSpec(0, UNSPECIFIED), makeMeasureSpec(0, UNSPECIFIED))
            // With the legend on the left the popup sits 8 px from the anchor; otherwise its x is
            // the chart's right edge minus its width, e.g. right point 1000 and width 300 give
            // 700, so the popup ends at the right edge.
            update(requireView().findViewById(R.id.anchor_popup_left), if (candlesChart.getPositionLegenda() == CustomCombinedChart.Position.LEFT) 8 else candlesChart.getRightPointOfChart().toInt() - popupView.measuredWidth, 0, width, height)
          } catch (error: Exception) {
            error.logException()
          }
        }
      }

      override fun onNothingSelected() {

      }
    })

    // Copies the fraction size that onTick computed from tickSize, or the default 2 if no tick has
    // been applied.
    candlesChart.fractionSize = fractionSize

    // 12 dp in pixels, used as the vertical offset of the depth popup under the volume text.
    val padding = TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_DIP,
      12f,
      resources.displayMetrics
    ).toInt()

    // Leaves landscape by asking the parent to switch to portrait; nothing happens if the parent
    // does not implement the listener.
    requireView().findViewById<ImageButton>(R.id.btn_chart_settings_fullscreen).apply {
      setOnClickListener {
        (parentFragment as? SymbolDetailOrientationChangedListener)?.setOrientation(ScreenOrientation.PORTRAIT)
      }
    }

    // Title is base currency, a slash, then the fee currency passed through
    // Formatter.addPerpetualString.
    requireView().findViewById<TextView>(R.id.detail_symbol).text =
      symbolData.baseCurrencyName + "/" +
          Formatter.addPerpetualString(symbolData.feeCurrencyName, requireView().findViewById<TextView>(R.id.detail_symbol).context)



    // Clearing the selection dismisses the depth popup; selecting a price shows the price level
    // and its volume in both base and quote currency.
    depthChart.setOnValueListener(object : OnDepthChartValueListener{
      override fun onNothingSelected() {
        chartDepthDetailPointPopup.dismiss()
      }

      override fun onValueSelected(price: Double, volume: Double) {
        // The base-currency volume is converted to the quote currency with RXCache's rates for the
        // second volume row.
        val convertedVolume = RXCache.convertCurrencyAmount(volume, symbolData.baseCurrencyName, symbolData.quoteCurrencyName)
        with(chartDepthDetailPointPopup) {
          val popupView = this.contentView
          popupView.findViewById<TextView>(R.id.tv_chart_detail_popup_v1).text = Formatter.volumeChart(volume)
          popupView.findViewById<TextView>(R.id.tv_chart_detail_popup_v2).text = Formatter.volumeChart(convertedVolume)
          popupView.findViewById<TextView>(R.id.tv_chart_detail_popup_price).text =
            Formatter.amountWithAccuracy(price, priceAccuracy)
          popupView.findViewById<TextView>(R.id.price_legend).text = getString(R.string.price_level) + ":"
          popupView.findViewById<TextView>(R.id.price_legend_v1).text =
            getString(R.string.volume) + " (" + symbolData.baseCurrencyName + "):"
          popupView.findViewById<TextView>(R.id.price_legend_v2).text =
            getString(R.string.volume) + " (" + symbolData.quoteCurrencyName + "):"
          // Anchored under the 24h volume text and pushed down by the 12 dp padding.
          showAsDropDown(requireView().findViewById<TextView>(R.id.detail_symbol_volume), 0, padding)
        }
      }

    })

    // Gives the chart's presenter the period code read from the period button, converted by
    // TextView.period().
    val presenter = candlesChart.presenter as CandlesChartPresenter<ChartView>
    presenter.setPeriod(requireView().findViewById<TextView>(R.id.btn_chart_settings_period).period())
  }

  private fun getSymbolInfo() {
    RXCache.getSymbol(symbol)?.let(this::calculateAccuracy)
  }

  /**
   * toBigDecimal goes through the double's decimal string, so 0.001 gives scale 3 and 1.0 gives
   * scale 1.
   */
  private fun calculateAccuracy(symbol: SymbolResponse) {
    priceAccuracy = symbol.tickSize.toBigDecimal().scale()
  }


  /**
   * Becoming visible replays the top-of-scroll state, so ticker updates resume and the bottom view
   * is told it is hidden.
   */
  override fun onVisibilityChanged(visible: Boolean) {
    super.onVisibilityChanged(visible)
    if(visible)
      onTopReached()
  }

  /**
   * In landscape, back switches the parent to portrait and returns false so the back press goes no
   * further; otherwise returns true.
   */
  override fun canGoBack(): Boolean {
    (parentFragment as? SymbolDetailOrientationChangedListener)?.let {
      if (it.getOrientstion() == ScreenOrientation.HORIZONTAL ) {
        it.setOrientation(ScreenOrientation.PORTRAIT)
        return false
      }
    }
    return true
  }

  /**
   * The portrait fragment receives this fragment's own arguments bundle, so it opens on the same
   * symbol and flags.
   */
  override fun getChartFragment(): BaseFragmentNavigation = SymbolDetailFragmentPortrait().also { it.arguments = arguments }



  /**
   * The ticker subscription is dropped while the dialog is open and restored in
   * indicatorFragmentIsClosed. The dialog reaches this fragment through a static listener set
   * after show.
   */
  private fun showChartSettingsIndicatorsDialog() {
    presenter.unsubscribeFromTicker()
    val indicatorsDialog = IndicatorsDialog()
    indicatorsDialog.show(childFragmentManager, indicatorsDialog.javaClass.simpleName)
    IndicatorsDialog.setIndicatorFragmentListener(this)
    chartSettingsIndicatorsDialog = indicatorsDialog
  }

  /**
   * Falls back to a new Indicators that is neither filled nor stored in the view model.
   */
  override fun getIndicators() =
    viewModel.getIndicators().value ?: Indicators()

  /**
   * The change is stored, then routed by position: isTop() true goes to the top callback, false or
   * null to the bottom one.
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
   * Only the stored state changes; the chart is not notified.
   */
  override fun activeIndicatorIsChanged(indicator: Indicator) {
    viewModel.updateIndicator(indicator)
  }


  /**
   * commitAllowingStateLoss lets the removal proceed even if the fragment's state has already been
   * saved.
   */
  override fun closeIndicatorFragment() {
    chartSettingsIndicatorsDialog?.let {
      childFragmentManager
        .beginTransaction()
        .remove(it)
        .commitAllowingStateLoss()
    }
  }

  override fun indicatorFragmentIsClosed() {
    chartSettingsIndicatorsDialog = null
    presenter.subscribeToTicker(symbol)
  }

  override fun hideLoading() {
  }

  override fun showLoading() {
  }

  /**
   * Builds ten chips from the first ten Period values in two rows of five, so Period must have at
   * least ten entries; chip (i, j) uses index i*5+j, e.g. row 1, column 2 -> 7.
   */
  private fun initChartSettingsPeriodDialog() {
    val dialogBuilder = AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme)
    val settingsDialogView = layoutInflater.inflate(R.layout.dialog_chart_settings_periods, null)
    val chartElementPadding = TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_DIP,
      12f,
      settingsDialogView.resources.displayMetrics
    ).toInt()
    val chartElementHeight = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        32f,
        settingsDialogView.resources.displayMetrics
      ).toInt()
    val views = mutableListOf<TextView>()
    // Two rows of five periods: the first row goes to top_settings, the second to bottom_settings
    for(i in 0..1){
      for(j in 0..4){
        val view = createChartSettingsPeriodItem(
          height = chartElementHeight,
          txtSize = 14f,
          txt = Period.values()[i*5+j].label,
          margin = if (j != 4) chartElementPadding else 0
        ).apply{views.add(this)}
        // Clicking the already selected chip does nothing. Otherwise the button text, view model
        // and selection are updated and analytics is sent. If the candles chart is not visible,
        // candles are subscribed once per period and the chart is placed; if visible, only its
        // period changes.
        view.setOnClickListener { clicked ->
          if (clicked.isSelected) {
            return@setOnClickListener
          }

          requireView().findViewById<TextView>(R.id.btn_chart_settings_period).text = view.text
          viewModel.updatePeriod(view.text.toString())

          // Exactly one chip stays selected: the clicked one.
          views.forEach { it.isSelected = (it == view) }
          AnalyticsManager.sendEvent(
            AnalyticsManager.Event.SymbolDetailGraphicTab,
            if(parent == MarketsFragment::class.simpleName) "Markets_" else "Trades_",
            (clicked as TextView).text)

          requireView().findViewById<TextView>(R.id.btn_chart_settings_indicatiors).visible()

          // Looks the chart up by the tag changeChart uses, its class simple name.
          val f = childFragmentManager.findFragmentByTag(candlesChart.javaClass.simpleName)

          if (f == null || !f.isVisible) {
            val v = clicked.period()
            if (!periods.contains(v)) {
              PublicSubscriptionManager.subscribeCandles(symbol, v)
              periods.add(v)
            }
            changeChart(candlesChart)
          } else {
            candlesChart.changePeriod(clicked.period())
          }
          chartSettingsPeriodDialog.dismiss()
        }
        if(i == 0){
          settingsDialogView.findViewById<LinearLayout>(R.id.top_settings).addView(view)
        } else {
          settingsDialogView.findViewById<LinearLayout>(R.id.bottom_settings).addView(view)
        }
      }
    }
    val dialog = dialogBuilder
      .setView(settingsDialogView)
      .create()

    chartSettingsPeriodDialog = dialog
  }

  private fun createChartSettingsPeriodItem(
    txtSize: Float,
    txt: String,
    @Suppress("SameParameterValue") height: Int,
    margin: Int
  ) = TextView(context).also { textView ->

    textView.text = txt
    textView.setTextSize(COMPLEX_UNIT_DIP, txtSize)

    val params = LinearLayout.LayoutParams(0, height)
    params.setMargins(0, 0, margin, 0)
    params.weight = 1F
    textView.layoutParams = params

    textView.background =
        textView.resources.getDrawable(R.drawable.btn_chart_settings_period_background)
    textView.gravity = Gravity.CENTER
    textView.setTextColor(
        ResourcesCompat.getColorStateList(
            textView.resources,
            R.color.button_text_color,
            null
        )
    )
    textView.isSelected = txt.equals(viewModel.period.value?.label, ignoreCase = false)

    // View.setForeground exists only from API 23, so older devices get no foreground drawable.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      textView.foreground =
          DrawableUtils.getSelectedItemDrawable(textView.context)
    }

  }

  /**
   * Both popups wrap their content and are created non-focusable; the depth popup starts with
   * placeholder values that are replaced on the first selection.
   */
  private fun initChartDetailPointPopup() {
    val popupView = LayoutInflater.from(context).inflate(R.layout.popup_chart_detail, null)
    chartDetailPointPopup = PopupWindow(
      popupView,
      ViewGroup.LayoutParams.WRAP_CONTENT,
      ViewGroup.LayoutParams.WRAP_CONTENT,
      false
    )
    val popupDepthView = LayoutInflater.from(context).inflate(R.layout.popup_chart_depth_detail, null)
    chartDepthDetailPointPopup = PopupWindow(
      popupDepthView,
      ViewGroup.LayoutParams.WRAP_CONTENT,
      ViewGroup.LayoutParams.WRAP_CONTENT,
      false
    )

    popupDepthView.findViewById<TextView>(R.id.tv_chart_detail_popup_v1).text = formatChartDetailValue("V1", "0.0")
    popupDepthView.findViewById<TextView>(R.id.tv_chart_detail_popup_v2).text = formatChartDetailValue("V2", "0.0")
    popupDepthView.findViewById<TextView>(R.id.tv_chart_detail_popup_price).text = formatChartDetailValue("P", "0.0")
  }

  /**
   * Colours the name dim and the value primary; the space between them is left unstyled, e.g. "P
   * 0.0" spans 0..1 and 2..5.
   */
  private fun formatChartDetailValue(name: String, value: String): SpannableString {
    val text = "$name $value"
    val spannableString = SpannableString(text)
    spannableString.setSpan(
        ForegroundColorSpan(this.requireContext().color(R.color.textPrimary_50)),
        0,
        name.length,
        Spannable.SPAN_INCLUSIVE_INCLUSIVE
    )
    spannableString.setSpan(
        ForegroundColorSpan(this.requireContext().color(R.color.textPrimary)),
        name.length + 1,
        spannableString.length,
        Spannable.SPAN_INCLUSIVE_INCLUSIVE
    )
    return spannableString
  }

  /**
   * All three type buttons are first cleared, then the one matching the shared chart type is
   * selected. Depth dims period and indicators to half alpha.
   */
  private fun initChartSettingsButtons() {
    requireView().findViewById<ImageButton>(R.id.btn_chart_settings_candles).selected(false)
    requireView().findViewById<ImageButton>(R.id.btn_chart_settings_depth).selected(false)
    requireView().findViewById<ImageButton>(R.id.btn_chart_settings_line).selected(false)

    when(SymbolDetailFragmentPortrait.chartType){
      SymbolDetailFragmentPortrait.ChartType.Candles -> {
        requireView().findViewById<TextView>(R.id.btn_chart_settings_indicatiors).alpha = 1f
        requireView().findViewById<TextView>(R.id.btn_chart_settings_period).alpha = 1f
        requireView().findViewById<ImageButton>(R.id.btn_chart_settings_candles).selected(true)
      }
      SymbolDetailFragmentPortrait.ChartType.Lines -> {
        requireView().findViewById<TextView>(R.id.btn_chart_settings_indicatiors).alpha = 1f
        requireView().findViewById<TextView>(R.id.btn_chart_settings_period).alpha = 1f
        requireView().findViewById<ImageButton>(R.id.btn_chart_settings_line).selected(true)
      }
      else -> {
        requireView().findViewById<TextView>(R.id.btn_chart_settings_indicatiors).alpha = 0.5f
        requireView().findViewById<TextView>(R.id.btn_chart_settings_period).alpha = 0.5f
        requireView().findViewById<ImageButton>(R.id.btn_chart_settings_depth).selected(true)
      }
    }

    // Switching to candles re-enables period and indicators. A new chart is placed only when no
    // fragment carries the candles tag, so coming from lines keeps the fragment and just calls
    // candlesChartSelected.
    requireView().findViewById<ImageButton>(R.id.btn_chart_settings_candles).setOnClickListener {
      requireView().findViewById<TextView>(R.id.btn_chart_settings_period).isClickable =
         true
      requireView().findViewById<TextView>(R.id.btn_chart_settings_indicatiors).isClickable =
         true
      if (!it.isSelected) {
        requireView().findViewById<TextView>(R.id.btn_chart_settings_period).alpha = 1f
        requireView().findViewById<ImageButton>(R.id.btn_chart_settings_candles).selected(true)
        requireView().findViewById<ImageButton>(R.id.btn_chart_settings_depth).selected(false)
        requireView().findViewById<ImageButton>(R.id.btn_chart_settings_line).selected(false)
        AnalyticsManager.sendEvent(
          AnalyticsManager.Event.SymbolDetailGraphicTab,
          if(parent == MarketsFragment::class.simpleName) "Markets_" else "Trades_",
          requireView().findViewById<TextView>(R.id.btn_chart_settings_period).text
        )

        if (childFragmentManager.findFragmentByTag(candlesChart.javaClass.simpleName) == null)
          changeChart(candlesChart)
        SymbolDetailFragmentPortrait.chartType = SymbolDetailFragmentPortrait.ChartType.Candles
        chartSettingsListener?.candlesChartSelected()

        hideChartDetailsPopup()
      }
      hidePopUp()
      // Indicators stay dimmed when the period text equals the "line" string resource, ignoring
      // case.
      if (requireView().findViewById<TextView>(R.id.btn_chart_settings_period).text.toString().equals(getString(R.string.line), true)) {
        requireView().findViewById<TextView>(R.id.btn_chart_settings_indicatiors).alpha = 0.5f
      }else {
        requireView().findViewById<TextView>(R.id.btn_chart_settings_indicatiors).alpha = 1f
      }
    }

    // Depth disables the period and indicator buttons, always places the depth chart, and records
    // Depth as the shared type.
    requireView().findViewById<ImageButton>(R.id.btn_chart_settings_depth).setOnClickListener {
      requireView().findViewById<TextView>(R.id.btn_chart_settings_period).isClickable =
         false
      requireView().findViewById<TextView>(R.id.btn_chart_settings_indicatiors).isClickable =
         false
      if (!it.isSelected) {
        requireView().findViewById<TextView>(R.id.btn_chart_settings_period).alpha = 0.5f
        requireView().findViewById<ImageButton>(R.id.btn_chart_settings_depth).selected(true)
        requireView().findViewById<ImageButton>(R.id.btn_chart_settings_candles).selected(false)
        requireView().findViewById<ImageButton>(R.id.btn_chart_settings_line).selected(false)
        AnalyticsManager.sendEvent(
          AnalyticsManager.Event.SymbolDetailGraphicTab,
          if(parent == MarketsFragment::class.simpleName) "Markets_" else "Trades_",
          "Depth"
        )
        SymbolDetailFragmentPortrait.chartType = SymbolDetailFragmentPortrait.ChartType.Depth
        changeChart(depthChart)

        hideChartDetailsPopup()
      }
      hidePopUp()
      requireView().findViewById<TextView>(R.id.btn_chart_settings_indicatiors).alpha = 0.5f
    }

    // Like candles, lines reuses an existing candles fragment; it neither dismisses popups outside
    // the selection branch nor changes indicator alpha when already selected.
    requireView().findViewById<ImageButton>(R.id.btn_chart_settings_line).setOnClickListener {
      requireView().findViewById<TextView>(R.id.btn_chart_settings_period).isClickable =
         true
      requireView().findViewById<TextView>(R.id.btn_chart_settings_indicatiors).isClickable =
         true
      if (!it.isSelected) {
        requireView().findViewById<TextView>(R.id.btn_chart_settings_indicatiors).alpha = 1f
        requireView().findViewById<TextView>(R.id.btn_chart_settings_period).alpha = 1f
        requireView().findViewById<ImageButton>(R.id.btn_chart_settings_line).selected(true)
        requireView().findViewById<ImageButton>(R.id.btn_chart_settings_candles).selected(false)
        requireView().findViewById<ImageButton>(R.id.btn_chart_settings_depth).selected(false)
        SymbolDetailFragmentPortrait.chartType = SymbolDetailFragmentPortrait.ChartType.Lines
        if (childFragmentManager.findFragmentByTag(candlesChart.javaClass.simpleName) == null)
          changeChart(candlesChart)
        chartSettingsListener?.lineChartSelected()
        hideChartDetailsPopup()
      }
    }
    // The period label comes from the view model; with no period set the button shows no text.
    requireView().findViewById<TextView>(R.id.btn_chart_settings_period).text = viewModel.period.value?.label
    // The period dialog opens only when depth is not the selected chart type.
    requireView().findViewById<TextView>(R.id.btn_chart_settings_period).setOnClickListener {
      if (!requireView().findViewById<ImageButton>(R.id.btn_chart_settings_depth).isSelected) {
        chartSettingsPeriodDialog.show()
        hideChartDetailsPopup()
      }
    }
    // Analytics is sent on every click; the dialog opens only outside depth mode and when the
    // period text is not "line", ignoring case.
    requireView().findViewById<TextView>(R.id.btn_chart_settings_indicatiors).setOnClickListener {
      AnalyticsManager.sendEvent(AnalyticsManager.Event.SymbolDetailIndicatorsClicked)
      if (!requireView().findViewById<ImageButton>(R.id.btn_chart_settings_depth).isSelected &&
         !requireView().findViewById<TextView>(R.id.btn_chart_settings_period).text.toString().equals("line", true)) {
        showChartSettingsIndicatorsDialog()
      }
    }
  }

  private fun hideChartDetailsPopup(){
    chartDepthDetailPointPopup.dismiss()
    chartDetailPointPopup.dismiss()
  }

  /**
   * Sets the selection state and tints the icon; SRC_IN replaces the icon colours with the tint
   * while keeping its shape.
   */
  private fun ImageButton.selected(isSelected: Boolean) {
    this.isSelected = isSelected
    this.setColorFilter(
       ContextCompat.getColor(
          requireContext(),
          if (isSelected) R.color.textPrimary else R.color.textAdditional_50
       ), PorterDuff.Mode.SRC_IN
    )
  }

  override fun showError(error: String) {
    with(ErrorWrapper) { toast(error) }
  }

  /**
   * On reconnect the ticker is resubscribed and chart fragments are notified. An empty topViews
   * returns early, skipping the bottom view and the trades resubscription.
   */
  override fun onNetworkChanged(connected: Boolean) {
    super.onNetworkChanged(connected)
    if(connected){
      presenter.subscribeToTicker(symbol)
      if(topViews.isEmpty()) return
      topViews.forEach{
        if(it is BaseFragmentNavigation){
          it.onNetworkChanged(true)
        }
      }
      if(::bottomView.isInitialized){
        (bottomView as BaseFragmentNavigation).onNetworkChanged(true)
      }
      PublicSubscriptionManager.subscribeTrades(symbol)
    }
  }

  /**
   * Dismissing the popups here keeps them from staying on screen once the fragment is paused.
   */
  override fun onPause() {
    presenter.detach()
    hidePopUp()
    super.onPause()
  }

  /**
   * onTopReached marks the ticker visible again so incoming ticks are applied.
   */
  override fun onResume() {
    super.onResume()
    presenter.attach(this)
    presenter.subscribeToTicker(symbol)
    PublicSubscriptionManager.subscribeTrades(symbol)
    onTopReached()
  }

  /**
   * Unsubscribes candles for every code in the shared periods set for this symbol, then trades and
   * ticker.
   */
  override fun onDetach() {
    topViews.clear()
    periods.forEach {
      PublicSubscriptionManager.unsubscribeCandles(symbol, it)
    }
    PublicSubscriptionManager.unsubscribeTrades(symbol)
    PublicSubscriptionManager.unsubscribeTicker(symbol)
    super.onDetach()
  }

  override fun onDestroy() {
    chartSettingsListener = null
    // dispose is final, unlike the clear in onDestroyView, which leaves the container usable.
    compositeDisposable.dispose()
    super.onDestroy()
  }

  /**
   * Scrolling to the bottom shows the bottom view and hides every top view, which stops ticker
   * updates.
   */
  override fun onBottomReached() {
    if(::bottomView.isInitialized)bottomView.onVisible()
    topViews.forEach{
      it.onVisibilityChanged(false)
    }
    currentScrollState = SymbolDetailFragmentPortrait.CurrentScrollState.BOTTOM
  }

  override fun onTopReached() {
    if(::bottomView.isInitialized)bottomView.onInvisible()
    topViews.forEach{
      it.onVisibilityChanged(true)
    }
    currentScrollState = SymbolDetailFragmentPortrait.CurrentScrollState.TOP
  }

  private fun updateFavorite() {}

  /**
   * Zero until the first applied tick seeds it; it is then overwritten at the end of every tick.
   */
  var previousPrice = 0.0

  /**
   * Starts at 2 and is replaced on each tick by the tickSize scale; a missing symbol uses 0.0,
   * whose string "0.0" gives scale 1.
   */
  var fractionSize: Int = 2

  /**
   * Updates are applied only when the ticker flag is visible, the ticker is non-null and it is for
   * this screen's symbol.
   */
  override fun onTick(symbol: String, ticker: mob.exchange.tech.conn.data.network.sockets.dto.response.trade.Ticker?) {
    if(!tickerView.isVisible) return
    if(ticker == null) return
    if(symbol != this.symbol) return
    val newPrice = ticker.last ?: 0.0
    if (previousPrice == 0.0)
      previousPrice = newPrice
    val subscribed = RXCache.getSymbol(symbol)

    fractionSize = (subscribed?.tickSize ?: 0.0).toBigDecimal().scale()
    val low = ticker.low.scale(fractionSize)
    val high = ticker.high.scale(fractionSize)
    requireView().findViewById<TextView>(R.id.text_low).text =
       formatVolumeText(getString(R.string.low), low)
    requireView().findViewById<TextView>(R.id.text_high).text =
       formatVolumeText(getString(R.string.high), high)

    candlesChart.fractionSize = fractionSize
    requireView().findViewById<TextView>(R.id.detail_symbol_price).text =
       Formatter.amountWithAccuracy(newPrice, priceAccuracy)
    requireView().findViewById<TextView>(R.id.detail_symbol_volume).text = formatVolumeText(getString(R.string.volume) + ", " + "BTC", Formatter.amountMarkets(RXCache.getVolumeFromTicker(symbol, ticker)))

    val openValue = ticker.open ?: 0.0
    // Change is last minus open, with missing values as 0, e.g. open 100 and last 105 give 5 and
    // "+5.00%".
    val diff: Double = (ticker.last ?: 0.0) - openValue

    var diffPercent = (diff / openValue) * 100.0
    // With open and last both 0 the division is 0/0 = NaN, shown as 0.
    if (diffPercent.isNaN()) diffPercent = 0.0

    // Locale.US keeps the decimal point a dot on every device, which the "0.00%" comparison below
    // relies on.
    val percentInfo = String.format(Locale.US, "%+.2f%%", diffPercent)

    val isZero = diff == 0.0

    //update textViews
    var color = R.color.textPrimary_50
    try {
      // A percent that rounds to "+0.00%" or "-0.00%", such as -0.003%, is shown as "0%" in
      // neutral colour.
      if (isZero || percentInfo.drop(1) == "0.00%")
        requireView().findViewById<TextView>(R.id.detail_symbol_diff_percents).text = "0%"
      else {
        // A negative change gets the negative colour and a positive one the positive colour; the
        // neutral colour stays otherwise.
        when {
          diff < 0.0 -> {
            requireView().findViewById<TextView>(R.id.detail_symbol_diff_percents).text =
              percentInfo
            color = R.color.negative
          }
          diff > 0.0 -> {
            requireView().findViewById<TextView>(R.id.detail_symbol_diff_percents).text =
              percentInfo
            color = R.color.positive
          }
        }
      }
      requireView().findViewById<TextView>(R.id.detail_symbol_diff).text =
         Formatter.amountWithAccuracy(diff, priceAccuracy)
      requireView().findViewById<TextView>(R.id.detail_symbol_diff_percents).setTextColor(requireContext().color(color))
      requireView().findViewById<TextView>(R.id.detail_symbol_diff).setTextColor(requireContext().color(color))
    }catch (e:Exception){e.printStackTrace()}

    previousPrice = newPrice
  }

  /**
   * A plain visibility flag kept in topViews; onTick reads it to decide whether to apply updates.
   */
  class Ticker : VisibilityListener {

    var isVisible = false

    override fun onVisibilityChanged(visible: Boolean) {
      this.isVisible = visible
    }
  }

  /**
   * Writes the period from the button into the chart's arguments and records it in periods without
   * subscribing, then replaces the host container. The class simple name becomes the tag used for
   * lookups. The chart joins topViews, and onTopReached marks it visible.
   */
  private fun changeChart(chart: ChartsFragment) {
    val p = requireView().findViewById<TextView>(R.id.btn_chart_settings_period).period()
    val fragment = chart as BaseFragmentNavigation
    fragment.arguments?.period(p)

    periods.add(p)
    childFragmentManager.beginTransaction()
      .replace(
        R.id.detail_candles_host,
        fragment,
        chart.javaClass.simpleName
      ).commitAllowingStateLoss()
    topViews.add(fragment)
    onTopReached()
  }

  /**
   * A fresh Bundle carrying only the symbol replaces any arguments the fragment had.
   */
  private fun provideFragment(fragment: BaseFragmentNavigation): BaseFragmentNavigation {
    val args = Bundle()
    args.putString(TAG.SYMBOL.tag, symbol)
    fragment.arguments = args
    return fragment
  }


  private fun hidePopUp(){
    chartDetailPointPopup.dismiss()
    chartDepthDetailPointPopup.dismiss()
  }


  fun Bundle.period(period: String) {
    putString(TAG.PERIOD.tag, period)
  }


  /**
   * Uppercases before mapping, so "line" or "Line" -> "M1", "M1" -> "1M", "w1" -> "D7", and any
   * other text is just uppercased.
   */
  fun TextView.period() =
    with(if (text.toString() == "M1") "1M" else text.toString().toUpperCase()){
      when (this) {
        "LINE" -> "M1"
        "W1" -> "D7"
        else -> this
      }
    }

  /**
   * Maps before uppercasing, so only exact "M1", "W1" and "LINE" are converted; "w1" stays "W1"
   * and "line" becomes "LINE".
   */
  private fun period(period: String) =
    with(period){
      when (this) {
        "M1" -> "1M"
        "W1" -> "D7"
        "LINE" -> "M1"
        else -> this
      }.toUpperCase()
    }

  /**
   * Closes the period dialog and both popups so none outlives the view, and clears pending
   * disposables while keeping the container reusable.
   */
  override fun onDestroyView() {
    super.onDestroyView()
    chartSettingsPeriodDialog.dismiss()
    chartDepthDetailPointPopup.dismiss()
    chartDetailPointPopup.dismiss()
    compositeDisposable.clear()
    hideChartDetailsPopup()
  }

  private var compositeDisposable: CompositeDisposable = CompositeDisposable()

  /**
   * Same styling as formatChartDetailValue: label dim, value primary, e.g. "Low 1.23" colours 0..3
   * and 4..8.
   */
  private fun formatVolumeText(name: String, value: String): SpannableString {
    val text = "$name $value"
    val spannableString = SpannableString(text)
    spannableString.setSpan(
      ForegroundColorSpan(this.requireContext().color(R.color.textPrimary_50)),
      0,
      name.length,
      Spannable.SPAN_INCLUSIVE_INCLUSIVE
    )
    spannableString.setSpan(
      ForegroundColorSpan(this.requireContext().color(R.color.textPrimary)),
      name.length + 1,
      spannableString.length,
      Spannable.SPAN_INCLUSIVE_INCLUSIVE
    )
    return spannableString
  }

  override fun changeOrientation() {

  }
}
