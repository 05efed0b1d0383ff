/*
 * Draws a market's price history as a candlestick or close-price line chart, with one volume, MACD
 * or RSI panel below it, and keeps both up to date from streamed candle batches. Each batch
 * reaches mergeCandles through addChartData or updateChartData. mergeCandles keys candles by
 * timestamp, appends new ones at the next x index and drives every indicator calculator. The data
 * sets then go into the two CombinedChart instances, and the right axes are fitted to the visible
 * window. The bottom chart takes no touches and copies the top chart's horizontal scale and
 * translation in syncCharts. Indicator settings decide which line and bar sets are attached, and
 * cleanUp empties every series so a pause or period change starts from nothing.
 */
package mob.exchange.tech.conn.ui.fragments.charts.charts

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.core.graphics.ColorUtils

import com.github.mikephil.charting.charts.CombinedChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.CandleData
import com.github.mikephil.charting.data.CandleDataSet
import com.github.mikephil.charting.data.CandleEntry
import com.github.mikephil.charting.data.CombinedData
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.data.LineScatterCandleRadarDataSet
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.github.mikephil.charting.formatter.IFillFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.ChartTouchListener
import com.github.mikephil.charting.listener.OnChartGestureListener
import com.github.mikephil.charting.listener.OnChartValueSelectedListener

import io.reactivex.disposables.CompositeDisposable

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Date

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.pow

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.data.network.rest.dto.SymbolResponse
import mob.exchange.tech.conn.data.network.sockets.datasource.public_.PublicSubscriptionManager
import mob.exchange.tech.conn.data.network.sockets.dto.response.candle.Candle
import mob.exchange.tech.conn.data.network.sockets.dto.response.candle.ChartData
import mob.exchange.tech.conn.domain.interactors.chart.indicator.BBCalculator
import mob.exchange.tech.conn.domain.interactors.chart.indicator.EMACalculator
import mob.exchange.tech.conn.domain.interactors.chart.indicator.MACDCalculator
import mob.exchange.tech.conn.domain.interactors.chart.indicator.MACalculator
import mob.exchange.tech.conn.domain.interactors.chart.indicator.VolumeCalculate
import mob.exchange.tech.conn.domain.interactors.chart.indicator.dataprovider.CandleSourceDataProvider
import mob.exchange.tech.conn.domain.interactors.chart.indicator.dataprovider.VolumeDataProvider
import mob.exchange.tech.conn.domain.interactors.chart.indicator.rsi.RSICalculator
import mob.exchange.tech.conn.domain.models.common.TAG
import mob.exchange.tech.conn.ui.fragments.charts.indicator.Indicators
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.Indicator
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.IndicatorBottomMACD
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.IndicatorBottomRSI
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.IndicatorBottomVolume
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.IndicatorTopBB
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.IndicatorTopMA
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.toTopMA
import mob.exchange.tech.conn.ui.fragments.charts.presenters.detail.CandlesChartPresenter
import mob.exchange.tech.conn.ui.fragments.charts.presenters.detail.ChartPresenter
import mob.exchange.tech.conn.ui.fragments.charts.symboldetail.Period
import mob.exchange.tech.conn.ui.fragments.charts.symboldetail.SymbolDetailFragmentPortrait
import mob.exchange.tech.conn.ui.views.charts.CustomChart
import mob.exchange.tech.conn.ui.views.charts.CustomCombinedChart
import mob.exchange.tech.conn.ui.views.charts.marker.CustomMarkerView
import mob.exchange.tech.conn.ui.views.detail.ChartView
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.YAxisFormatter
import mob.exchange.tech.conn.utils.extensions.color
import mob.exchange.tech.conn.utils.extensions.dip
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.scale
import mob.exchange.tech.conn.utils.extensions.visible

/**
 * Receives chart-type and indicator changes through ChartSettingsListener and the chart's own
 * controls, such as fast-forward, through ChartControlsListener. All chart state lives in the
 * fields below and is indexed by candle arrival order.
 */
class CandlesChart : ChartsFragment(), ChartSettingsListener,
    CustomCombinedChart.ChartControlsListener {

    @JvmName("setOnValueListenerFn") fun setOnValueListener(value: OnChartValueListener?) { onValueListener = value }
    /**
     * Receives the candle and indicator values for the selected x from setTooltip, and
     * onNothingSelected when the highlight is cleared.
     */
    var onValueListener: OnChartValueListener? = null
    var topChartSelectionListener: OnChartValueSelectedListener? = null
    /**
     * The highlighted entry from the candle or price-line series. It is cleared on a period
     * change, a chart-type switch or onNothingSelected. updateLastTooltip uses its x to keep the
     * tooltip current while the last candle changes.
     */
    var selectedEntry: Entry? = null

    /* SET COLOR */
    private val COLOR_MA_LINE = R.color.colorMAline
    private val COLOR_EMA_LINE = R.color.colorEMAline
    private val COLOR_BB_LINE = R.color.colorBBlines
    private val COLOR_MACD_FIRST_LINE = R.color.colorMACDlineFirst
    private val COLOR_MACD_SECOND_LINE = R.color.colorMACDlineSecond
    private val COLOR_RSI_LINE = R.color.colorRSIline

    /**
     * Bound in onViewCreated and null before that, so every access to either chart goes through ?.
     * or let.
     */
    var topChart: CustomCombinedChart? = null
    var bottomChart: CombinedChart? = null
    private var isHorizontalChartOpened = false
    /**
     * Set by addCandle when a merge appended a candle. updateChartData reads and clears it to send
     * the next batch through the full rebuild in addChartData.
     */
    private var hasNewData = false
    /**
     * Holds the current indicator choices and which bottom panel (volume, MACD or RSI) the bottom
     * axis is fitted for.
     */
    private var settings = ChartSettings()

    private val compositeDisposable = CompositeDisposable()

    /**
     * Tracks the drag direction of the current touch and highestX, the rightmost reachable x. The
     * touch listener uses both to decide whether dragging stays enabled at the right edge.
     */
    val dragListener = CandleDragListener()

    /**
     * Starts with the one-day period; onCreate replaces it with the period from the arguments if
     * one is given.
     */
    override var presenter: ChartPresenter<ChartView> =
        CandlesChartPresenter<ChartView>(Period.ONE_DAY.label)

    /**
     * True until the first addChartData after a start or restart finishes. While true, that call
     * sets zoom limits, zooms to about fifty entries and fits both axes to the last fifty x
     * values.
     */
    private var firstLoad = true
    /**
     * Set by changePeriod so that the next addChartData posts its axis fitting and the reveal of
     * the charts to the top chart's message queue.
     */
    private var changePeriod = false

    /* TOP CHART */
    private var yMin = 0F
    /**
     * Together with yMin, holds the highest and lowest candle body values from the last merge;
     * setAxisValuesForRange clamps the visible range to them.
     */
    private var yMax = 0F

    /**
     * Top container holding candleData and linesData. The chart sees its series only through these
     * two containers, so attaching or detaching a set here shows or hides it.
     */
    private val topChartData = CombinedData()
    private val lineMADataSet = LineDataSet(ArrayList(), "MA")
    private val lineEMADataSet = LineDataSet(ArrayList(), "EMA")
    /**
     * Bollinger bands in a fixed order: center, upper, lower. initChart styles index 1 as the
     * upper fill and index 2 as the lower fill, and setTooltip reads the bands in this order.
     */
    private val lineBBDataSet = arrayOf(
        LineDataSet(ArrayList(), "BB_center"),
        LineDataSet(ArrayList(), "BB_high"),
        LineDataSet(ArrayList(), "BB_low")
    )
    /**
     * Close-price series shown when the line chart type is chosen. It holds one LineEntry per
     * candle at the same x as the candle entry.
     */
    private val lineTypeChartDataSet = LineDataSet(ArrayList(), "lineChart")
    private val linesData = LineData()
    /**
     * Candle series with x equal to the arrival index and data equal to the candle timestamp.
     * Every price-based calculator is built on it.
     */
    private val candleDataSet = CandleDataSet(ArrayList(), "")
    private val candleData = CandleData()

    /* BOTTOM CHART */

    private val bottomChartData: CombinedData = CombinedData()
    private val bottomBarsData: BarData = BarData()
    private val bottomLinesData: LineData = LineData()
    /**
     * Holds one transparent point at y 0 for every candle x, fed by addXLine. The bottom chart
     * therefore keeps a point at each candle x whichever indicator it shows.
     */
    private val emptyLine: LineDataSet = LineDataSet(ArrayList(), "emptyLine")

    /* AXIS VALUE ACCURACY */

    private var currencyAccuracy = 0
    /**
     * currencyAccuracy is the decimal count taken from the symbol's tick size and formats axis
     * labels. axisAccuracy starts four below it and is the starting value for calcAccuracy.
     * currentAccuracy is the last result, used to round the top axis bounds.
     */
    private var axisAccuracy = 0
    private var currentAccuracy = 0

    /* VOLUME */
    private val volumeDataSet = ColoredBarDataSet(ArrayList(), "")
    private val lineMAVolumeDataSet = LineDataSet(ArrayList(), "MAVolume")

    /* MACD */
    private val lineMACDDataSet = LineDataSet(ArrayList(), "MCAD_MCAD")
    private val lineMACDSignalDataSet = LineDataSet(ArrayList(), "MCAD_EMA")
    /**
     * Bar colors come from the positive and negative colors given in onCreate; resetColors runs on
     * this set before every bottom rebuild.
     */
    private val barMACDDataSet = ColoredBarDataSet(ArrayList(), "MCAD_BAR")
    private val fastEmaList = HashMap<Float, Float>()
    private val slowEmaList = HashMap<Float, Float>()

    /* RSI */
    private val lineRSIDataSet = LineDataSet(ArrayList(), "RSI")

    /* CANDELS OPERATION */

    private val candleArray = ArrayList<Candle>()
    /**
     * Maps a candle timestamp to its index in candleArray, which is also its x in every series.
     * mergeCandles uses it to tell an update from an append, and entry data (the timestamp) is
     * mapped back to the raw candle through it.
     */
    private val candleIndexes: MutableMap<Long, Int> = mutableMapOf()
    /**
     * The series the top chart shows and the axis fitting reads. It is picked from the static
     * chart type at construction, then switched by candlesChartSelected and lineChartSelected.
     */
    private var currentDataSet: LineScatterCandleRadarDataSet<out Entry> =
        if (SymbolDetailFragmentPortrait.chartType != SymbolDetailFragmentPortrait.ChartType.Lines) {
            candleDataSet
        } else {
            lineTypeChartDataSet
        }

    /* INDICATOR OPERATION */

    var fractionSize = 2
        set(value) {
            // Decimal count for the last-price label, the selection padding and the marker; it is
            // copied into topChart so the chart formats with the same precision.
            field = value
            topChart?.fractionSize = value
        }

    /**
     * Each calculator is wired to the shared data set objects once, here. addNewCandle,
     * updateLastCandle, calculate and reset later write into the same LineDataSet and bar set
     * instances that the charts display.
     */
    private val maCalculator: MACalculator<CandleEntry> = MACalculator(
        candleDataSet,
        lineMADataSet
    ).also { it.setProvider(CandleSourceDataProvider()) }
    private val emaCalculator: EMACalculator<CandleEntry> = EMACalculator(
        candleDataSet,
        lineMADataSet,
        lineEMADataSet
    ).also { it.setProvider(CandleSourceDataProvider()) }
    private val bbCalculator: BBCalculator =
        BBCalculator(candleDataSet, lineBBDataSet)

    /**
     * Volume bars are built from both the candle entries and the raw candleArray.
     */
    private val volumeCalculator: VolumeCalculate =
        VolumeCalculate(candleDataSet, candleArray, volumeDataSet)
    /**
     * Moving average over the volume bars, fed from volumeDataSet through VolumeDataProvider.
     */
    private val maVolumeCalculator: MACalculator<BarEntry> = MACalculator(
        volumeDataSet,
        lineMAVolumeDataSet
    ).also { it.setProvider(VolumeDataProvider()) }

    private val macdCalculator = MACDCalculator(
        candleDataSet,
        lineMACDDataSet,
        lineMACDSignalDataSet,
        barMACDDataSet
    )
    private val rsiCalculator = RSICalculator(candleDataSet, lineRSIDataSet)

    /* LIFE CYCLE */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The positive and negative colors used for candles are also given to the volume and MACD
        // bar calculators.
        val greenColor = color(requireContext(), R.color.positive)
        val redColor = color(requireContext(), R.color.negative)
        volumeCalculator.setColors(
            greenColor,
            redColor
        )
        macdCalculator.setColors(
            greenColor,
            redColor
        )

        // A period argument overrides the presenter's default; without arguments the presenter
        // keeps one day.
        arguments?.let {
            val presenter = presenter as CandlesChartPresenter<ChartView>
            presenter.period = it.getString(TAG.PERIOD.tag, Period.ONE_DAY.label)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_candles, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both charts stay hidden until the first addChartData reveals them.
        showLoading()
        topChart = requireView().findViewById(mob.exchange.tech.conn.R.id.candlestick_chart)
        topChart?.setChartControlsListener(this)
        bottomChart = requireView().findViewById(mob.exchange.tech.conn.R.id.bar_chart)
        // CombinedData.setData keeps one data object per kind, so these containers are installed
        // once and later filled or emptied in place.
        topChartData.setData(this.candleData)
        topChartData.setData(this.linesData)

        // The empty line goes into the bottom line container before any indicator, so the bottom
        // chart has line data from the start.
        bottomLinesData.addDataSet(emptyLine)
        bottomChartData.setData(bottomBarsData)
        bottomChartData.setData(bottomLinesData)
        bottomChart?.data?.let {
            it.isHighlightEnabled = false
        }

        // Reads the cached symbol to set the accuracies; with no cached symbol all three stay 0.
        getSymbolInfo()
    }

    /**
     * Reports the legend side from the top chart, or LEFT before the view exists.
     */
    fun getPositionLegenda(): CustomCombinedChart.Position {
        return topChart?.position ?: CustomCombinedChart.Position.LEFT
    }

    /**
     * Returns the width of the top chart's content area in pixels, or 0 before the view exists.
     * The price labels in the right padding lie beyond this width.
     */
    fun getRightPointOfChart(): Float {
        return topChart?.viewPortHandler?.contentWidth() ?: 0f
    }

    private fun getSymbolInfo() {
        RXCache.getSymbol(presenter.symbol)?.let { symbol ->
            calculateAccuracy(symbol)
        }
    }

    private fun calculateAccuracy(symbol: SymbolResponse) {
        // tickSize goes through its string form so that BigDecimal gets the decimal digits as
        // printed, not the binary expansion of the number.
        val tickSize = BigDecimal(symbol.tickSize.toString())

        currencyAccuracy = Formatter.getNumberAfterDot(tickSize)
        // axisAccuracy is negative when currencyAccuracy is below four. calcAccuracy then either
        // returns it unchanged or raises it, stopping at 0 at the latest.
        axisAccuracy = currencyAccuracy - 4
        currentAccuracy = axisAccuracy
    }

    override fun onResume() {
        super.onResume()
        // Resuming restarts from the first-load state, because onPause emptied every series and
        // reset the zoom.
        onVisibilityChanged(true)
    }

    override fun onPause() {
        super.onPause()
        // Empties all series and the zoom; the data has to arrive again after the fragment
        // resumes.
        cleanUp()
    }

    override fun onVisibilityChanged(visible: Boolean) {
        if (visible) {
            // firstLoad is reset here so that the next addChartData applies the initial zoom and
            // axis fit again.
            firstLoad = true
            updateChartWithTempValues()
        }
        super.onVisibilityChanged(visible)
    }

    /**
     * Merges a batch into the series keyed by timestamp. A known timestamp is updated in place at
     * its index. A new one is appended at index candleIndexes.size, so x values stay 0..n-1 in
     * arrival order. Afterwards yMin/yMax hold the body bounds (open/close, not high/low) of all
     * merged candles, and setAxisValuesForRange clamps to them.
     */
    @Synchronized
    private fun mergeCandles(data: List<Candle>) {
        try {
            for (i in data.indices) {
                data.getOrNull(i)?.let { candle ->
                    if (candleIndexes.containsKey(candle.timestamp))
                        // A known timestamp goes to updateCandle at its stored index; updateCandle
                        // may still skip it as unchanged.
                        candleIndexes[candle.timestamp]?.let { updateCandle(it, candle) }
                    else candleIndexes.size.let { addCandle(it, candle) }
                }
            }

            var yMax = Float.MIN_VALUE
            var yMin = Float.MAX_VALUE

            // candle body bounds (open/close) of all merged candles
            candleArray.forEach { candle ->
                val open = candle.open.toFloat()
                val close = candle.close.toFloat()
                val low = if (open > close) close else open
                val high = if (open > close) open else close

                if (high > yMax) yMax = high
                if (low < yMin) yMin = low
            }

            this.yMax = yMax
            this.yMin = yMin
        } catch (e: Exception) {
            // A failure stops the merge part-way. Candles merged before it stay in candleArray and
            // in every series, and yMin and yMax keep their old values.
            e.printStackTrace()
        }
    }

    /**
     * Stores the candle in candleIndexes, candleArray and both price series, and extends
     * emptyLine, before any calculator's addNewCandle runs. Every calculator therefore sees the
     * series already holding the new index.
     */
    private fun addCandle(index: Int, candle: Candle) {
        // Marks that this batch grew the series; see updateChartData.
        hasNewData = true


        candleIndexes[candle.timestamp] = index
        candleArray.add(candle)
        candleDataSet.addEntry(candle.toEntry(index))
        lineTypeChartDataSet.addEntry(candle.toLineEntry(index))

        addXLine(index)

        maCalculator.addNewCandle()
        emaCalculator.addNewCandle()
        bbCalculator.addNewCandle()
        volumeCalculator.addNewCandle()
        maVolumeCalculator.addNewCandle()
        macdCalculator.addNewCandle()
        rsiCalculator.addNewCandle()
    }

    private fun addXLine(index: Int) {
        emptyLine.addEntry(Entry(index.toFloat(), 0F))
    }

    private fun updateCandle(index: Int, candle: Candle) {
        // An incoming candle whose volume equals the stored candle's volume counts as unchanged,
        // so nothing is replaced or redrawn.
        if (candleArray.getOrNull(index)?.volume == candle.volume) return

        candleArray[index] = candle
        // The candle entry is replaced, not edited: the old entry is removed by its x and a new
        // one is built from the candle. The line entry at the same index is edited in place.
        val oldEntry = candleDataSet.getEntryForIndex(index)
        candleDataSet.removeEntryByXValue(oldEntry.x)

        lineTypeChartDataSet.getEntryForIndex(index).let {
            it.x = index.toFloat()
            it.y = candle.close.toFloat()
            it.data = candle.timestamp
        }
        candleDataSet.addEntry(candle.toEntry(index))

        maCalculator.updateLastCandle()
        emaCalculator.updateLastCandle()
        bbCalculator.updateLastCandle()
        volumeCalculator.updateLastCandle()
        maVolumeCalculator.updateLastCandle()
        macdCalculator.updateLastCandle()
        rsiCalculator.updateLastCandle()

        // Refreshes the cached min and max of the changed series, then updates the tooltip if it
        // is showing the last candle.
        this.candleDataSet.notifyDataSetChanged()
        this.volumeDataSet.notifyDataSetChanged()
        this.lineTypeChartDataSet.notifyDataSetChanged()
        updateLastTooltip()
    }

    fun getDataSetSize(): Int {
        // Counts the candle entries; the price-line series gets one entry per candle as well.
        return candleDataSet.entryCount
    }

    /**
     * Full rebuild path. It merges the batch, reattaches the shown price series and recomputes
     * chart bounds. On first load it also applies zoom limits and fits both axes. It then syncs
     * the bottom chart and reveals both charts, after a post when the period has just changed.
     */
    override fun addChartData(data: List<ChartData>) {
        data.toCandlesData()?.let { mergeCandles(it) }
        updateRightPrice()
        updateAxis(isTranslate = false)
        // Rightmost x that the drag logic allows: the last candle's x plus half a slot, passed
        // through roundX like the touch listener's own value so the two can be compared for
        // equality. With 120 candles this is roundX(119.5f).
        this.dragListener.highestX = (candleArray.size - 0.5).toFloat().roundX()

        topChart?.let { topChart ->

            if (currentDataSet == candleDataSet) {
                candleData.addDataSet(candleDataSet)
            } else {
                linesData.addDataSet(lineTypeChartDataSet)
            }

            if (firstLoad) {
                // On first load, zoom is limited to 96x horizontally and 2x vertically.
                topChart.viewPortHandler.setMaximumScaleX(96f)
                topChart.viewPortHandler.setMaximumScaleY(2f)
            }

            // Installs the containers again so topChartData refers to the current ones after
            // cleanUp emptied them.
            topChartData.setData(candleData)
            topChartData.setData(linesData)

            if (topChartData.entryCount == 0) {
                // With no entries the chart is cleared, which shows the empty no-data text set in
                // initChart.
                topChart.clear()
            } else {
                topChart.data = topChartData

                (topChart.data as CombinedData).notifyDataChanged()
                topChart.notifyDataSetChanged()

                candleDataSet.calcMinMax()

                val offsetRight = 50f
                val offsetBottom = 10f
                // spaceTop and spaceBottom are percentages of the axis range, applied when the
                // chart computes the range itself.
                topChart.axisRight.apply {
                    this.spaceTop = offsetRight
                    this.spaceBottom = offsetBottom
                    this.setDrawGridLinesBehindData(true)
                }

                // Extending the axis half a slot past the last x keeps the newest candle fully
                // inside the view.
                topChart.xAxis.axisMaximum = candleDataSet.xMax + 0.5f
            }

            topChart.invalidate()

            if (firstLoad) {
                // Zooms so that about fifty entries fill the view. With 500 entries scaleX is 10,
                // and the minimum scale of 10/3 then allows at most about 150 entries on screen.
                val scaleX = currentDataSet.entryCount / 50f
                val center = topChart.viewPortHandler.contentCenter
                // Moves to the newest candle first, then zooms about the content center.
                topChart.moveViewToX(candleDataSet.xMax)
                topChart.zoom(
                    scaleX,
                    1f,
                    center.x,
                    center.y
                )
                topChart.viewPortHandler.setMinimumScaleX(scaleX / 3)
            }
        }

        bottomChart?.let { bottomChart ->

            volumeDataSet.resetColors()
            barMACDDataSet.resetColors()

            // emptyLine is added again because cleanUp empties bottomLinesData. Like the top sets,
            // it can end up listed more than once.
            bottomLinesData.addDataSet(emptyLine)
            bottomChartData.setData(bottomBarsData)
            bottomChartData.setData(bottomLinesData)

            if (bottomChartData.entryCount == 0) {
                bottomChart.clear()
            } else {
                bottomChart.data = bottomChartData
                (bottomChart.data as CombinedData).notifyDataChanged()
                bottomChart.notifyDataSetChanged()

                volumeDataSet.calcMinMax()
                // The bottom x range is sized from the volume bars, half a slot past the last bar,
                // in the same way as the top chart.
                bottomChart.xAxis.axisMaximum = volumeDataSet.xMax + 0.5f

                bottomChart.moveViewToX(volumeDataSet.xMax)

                bottomChart.invalidate()
            }
        }

        if (firstLoad) {
            topChart?.data?.let {
                // First load fits both axes to the last fifty x values. With xMax 199 the window
                // is x 149 to 199. The top fit receives the entry indices found for those x
                // values.
                val end = it.xMax - 50f
                val xEnd = end.toInt()
                val xRight = it.xMax.toInt()
                val yEnd = currentDataSet.getIndexInEntries(xEnd)
                val yRight = currentDataSet.getIndexInEntries(xRight)

                setBottomAxisValuesForRange(xEnd.toFloat(), xRight.toFloat())
                setAxisValuesForRange(yEnd, yRight)
            }
        }

        // The bottom chart copies the zoom and scroll set on the top chart above.
        syncCharts()
        invalidate()

        firstLoad = false
        // After a period change the axis fit and the reveal are posted to the top chart's queue,
        // so they run after the current message has finished.
        if (changePeriod) {
            topChart?.post {
                changePeriod = false
                updateAxis(isTranslate = false)
                updateBottomAxis()
                syncCharts()
                invalidate()
                // The base hideLoading is called directly because this class's own hideLoading
                // does nothing.
                super.hideLoading()
                topChart.visible()
                bottomChart.visible()
            }
        } else {
            super.hideLoading()
            topChart.visible()
            bottomChart.visible()
        }
    }

    override fun showLoading() {
        super.showLoading()
        // Both charts are hidden while the base shows its loading state.
        topChart.gone()
        bottomChart.gone()
    }

    /**
     * Left empty so that calls to this class's hideLoading do not reveal the charts. addChartData
     * reveals them itself through super.hideLoading.
     */
    override fun hideLoading() {}

    /**
     * Shows the close of the candle at the largest x as the last-price label, flagged red when it
     * closed below its open, and widens the right padding to fit its text.
     */
    private fun updateRightPrice() {
        val e = candleDataSet.getEntryForXValue(
            candleDataSet.xMax,
            0f
        ) ?: return

        // The entry's data holds the timestamp, which candleIndexes maps back to the raw candle.
        val index = candleIndexes[e.data] ?: return
        val lastCandle: Candle = candleArray.getOrNull(index) ?: return
        val redCandle = lastCandle.close.toFloat() < lastCandle.open.toFloat()
        val value = lastCandle.close.scale(fractionSize)

        applyPaddingToChart(value)
        topChart?.updateLastPriceToShow(value, redCandle)
    }

    /**
     * Light path for stream updates: it merges the batch, refits the axis and redraws. When an
     * earlier merge appended candles (hasNewData), this batch goes through addChartData instead,
     * which also reattaches the series and moves the view.
     */
    override fun updateChartData(data: List<ChartData>) {
        if (hasNewData) {
            hasNewData = false
            addChartData(data)
        } else {
            data.toCandlesData()?.let { mergeCandles(it) }
            updateAxis(isTranslate = false)
            updateRightPrice()
            invalidate()
            if ((activity?.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || activity?.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) && !isHorizontalChartOpened) {
                isHorizontalChartOpened = true
            }
        }
    }

    override fun hasXData(): Boolean {
        // Reports whether any candle has been merged since the last cleanUp.
        return candleArray.isNotEmpty()
    }

    override fun onFastForwardClicked() {
        // Marks the chart as being at its end and scrolls both charts to their last x.
        topChart?.setChartAtTheEnd(true)
        topChart?.moveViewToX(candleDataSet.xMax)
        bottomChart?.moveViewToX(volumeDataSet.xMax)
        invalidate()
    }

    /* OPERATION */

    private fun applyPaddingToChart(price: String) {
        val offsetTop = 16f
        val offsetBottom = 96f
        val additionalRightPadding = 16f
        val paint = Paint()
        // Measures the text at 10sp, the same size the marker is given in initChart.
        paint.textSize = 10f * resources.displayMetrics.scaledDensity
        val priceWidth = paint.measureText(price)
        topChart?.let { topChart ->
            bottomChart?.let { bottomChart ->
                val dynamicPadding = dip(additionalRightPadding) + priceWidth
                // 40 / 4 is integer division, so the padding changes only when the need is more
                // than 10 px above the current padding, and it never shrinks here. With a need of
                // 108 and a current padding of 90, 98 > 90 applies it; with a current padding of
                // 100 it stays.
                if (dynamicPadding - 40 / 4 > topChart.paddingRightAdaptive) {
                    topChart.paddingRightAdaptive = dynamicPadding
                    topChart.setViewPortOffsets(
                        0f,
                        dip(offsetTop),
                        topChart.paddingRightAdaptive,
                        dip(offsetBottom)
                    )
                    // The bottom chart gets the same right offset so that both plot areas line up
                    // in x; its bottom offset is a fixed 50 px.
                    bottomChart.setViewPortOffsets(
                        0f,
                        dip(offsetTop),
                        topChart.paddingRightAdaptive,
                        50f
                    )
                    // New offsets change the content width, so both charts scroll back to their
                    // last x.
                    topChart.moveViewToX(candleDataSet.xMax)
                    topChart.invalidate()
                    bottomChart.moveViewToX(volumeDataSet.xMax)
                    bottomChart.invalidate()
                }
            }
        }
    }


    /**
     * Styles every series and both charts, and installs the selection, gesture and touch
     * listeners. invalidateAllIndicators runs first, so the series chosen in the settings are
     * already attached before they are styled.
     */
    override fun initChart() {

//        LINES
        invalidateAllIndicators()

        // Lines are drawn before candles, so candles cover the indicator lines.
        topChart?.drawOrder = arrayOf(
            CombinedChart.DrawOrder.LINE,
            CombinedChart.DrawOrder.CANDLE
        )

        // All three bands share one style and the right axis; only the center band gets its own
        // color.
        for ((index, dataSet) in lineBBDataSet.withIndex()) {
            dataSet.apply {
                setDrawValues(false)
                setDrawCircles(false)
                color = color(requireContext(), if (index == 0) R.color.bb_center_line else COLOR_BB_LINE)
                setDrawCircleHole(false)
                axisDependency = YAxis.AxisDependency.RIGHT

                highLightColor = Color.TRANSPARENT
                isHighlightEnabled = false
            }
        }

        // Band fill: the upper band fills down to the axis minimum at alpha 30. The lower band
        // then fills down to the same minimum in the opaque background color. It is drawn later
        // because the bands are attached in array order, so only the area between the two bands
        // stays tinted.
        val upperLineBB = lineBBDataSet[1]
        upperLineBB.setDrawValues(false)
        upperLineBB.fillAlpha = 30
        upperLineBB.setDrawFilled(true)
        upperLineBB.fillColor = color(requireContext(), COLOR_BB_LINE)
        upperLineBB.axisDependency = YAxis.AxisDependency.RIGHT

        // The fill baseline follows the current axis minimum, so the fill reaches the bottom of
        // the visible range.
        upperLineBB.fillFormatter = IFillFormatter { _, _ ->
            topChart?.axisRight?.axisMinimum ?: 0f
        }

        upperLineBB.highLightColor = Color.TRANSPARENT

        val lowerLineBB = lineBBDataSet[2]
        lowerLineBB.setDrawValues(false)
        lowerLineBB.fillAlpha = 255
        lowerLineBB.setDrawFilled(true)
        lowerLineBB.fillColor = color(requireContext(), R.color.backgroundDark)
        lowerLineBB.axisDependency = YAxis.AxisDependency.RIGHT

        lowerLineBB.fillFormatter = IFillFormatter { _, _ ->
            topChart?.axisRight?.axisMinimum ?: 0f
        }

        lowerLineBB.highLightColor = Color.TRANSPARENT

        // emptyLine is transparent and has no circles or values, so it never shows.
        emptyLine.apply {
            setDrawCircles(false)
            setDrawValues(false)
            color = Color.TRANSPARENT
            axisDependency = YAxis.AxisDependency.RIGHT
        }

        lineMADataSet.apply {
            setDrawValues(false)
            setDrawCircles(false)
            color = color(requireContext(), COLOR_MA_LINE)
            axisDependency = YAxis.AxisDependency.RIGHT

            highLightColor = Color.TRANSPARENT
            isHighlightEnabled = false
        }
        lineEMADataSet.apply {
            setDrawValues(false)
            setDrawCircles(false)
            color = color(requireContext(), COLOR_EMA_LINE)
            axisDependency = YAxis.AxisDependency.RIGHT

            highLightColor = Color.TRANSPARENT
            isHighlightEnabled = false
        }

        lineMACDDataSet.apply {
            setDrawValues(false)
            setDrawCircles(false)
            color = color(requireContext(), COLOR_MACD_FIRST_LINE)
            axisDependency = YAxis.AxisDependency.RIGHT

            highLightColor = Color.TRANSPARENT
            isHighlightEnabled = false
        }
        lineMACDSignalDataSet.apply {
            setDrawValues(false)
            setDrawCircles(false)
            color = color(requireContext(), COLOR_MACD_SECOND_LINE)
            axisDependency = YAxis.AxisDependency.RIGHT

            highLightColor = Color.TRANSPARENT
            isHighlightEnabled = false
        }

        lineRSIDataSet.apply {
            setDrawValues(false)
            setDrawCircles(false)
            color = color(requireContext(), COLOR_RSI_LINE)
            axisDependency = YAxis.AxisDependency.RIGHT
            isHighlightEnabled = false
        }

        // The price line is filled with a vertical gradient from the accent color at 30% alpha
        // down to transparent, reaching the axis minimum.
        lineTypeChartDataSet.apply {
            setDrawValues(false)
            setDrawCircles(false)
            setDrawFilled(true)
            val gd = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(ColorUtils.setAlphaComponent(color(requireContext(), R.color.primaryAdditional), (0.3 * 255).toInt()), color(requireContext(), R.color.transparent))
            )
            axisDependency = YAxis.AxisDependency.RIGHT
            color = color(requireContext(), R.color.primary)
            fillDrawable = gd
            highLightColor = color(requireContext(), R.color.transparent)
            fillFormatter = IFillFormatter { _, _ ->
                topChart?.axisRight?.axisMinimum ?: 0f
            }
        }

//        BARS
        barMACDDataSet.apply {
            this.setDrawValues(false)
            this.axisDependency = YAxis.AxisDependency.RIGHT
        }

        bottomBarsData.apply {
            this.setDrawValues(false)
            // Each bar takes 0.4 of its x slot.
            this.barWidth = 0.4f
        }



        candleDataSet.apply {
            this.setDrawValues(false)
            this.setDrawHighlightIndicators(false)
            this.axisDependency = YAxis.AxisDependency.RIGHT
            this.barSpace = 0.15f
            this.color = Color.rgb(80, 80, 80)
            this.shadowColor = Color.LTGRAY
            this.shadowWidth = 0.7f
            this.decreasingColor = color(requireContext(), R.color.negative)
            this.decreasingPaintStyle = Paint.Style.FILL
            this.increasingPaintStyle = Paint.Style.FILL
            this.increasingColor = color(requireContext(), R.color.positive)
            this.axisDependency = YAxis.AxisDependency.RIGHT
        }

        linesData.apply {
            this.setDrawValues(false)
        }

        lineMACDSignalDataSet.apply {
            this.setDrawCircles(false)
            this.setDrawValues(false)
            this.axisDependency = YAxis.AxisDependency.RIGHT
        }
        lineMACDDataSet.apply {
            this.setDrawCircles(false)
            this.setDrawValues(false)
            this.axisDependency = YAxis.AxisDependency.RIGHT
        }

        volumeDataSet.apply {
            this.setDrawValues(false)
            this.setDrawIcons(false)
            this.barBorderWidth
            this.axisDependency = YAxis.AxisDependency.RIGHT
        }

        lineMAVolumeDataSet.apply {
            this.setDrawValues(false)
            this.setDrawCircles(false)
            color = color(requireContext(), COLOR_MA_LINE)
            axisDependency = YAxis.AxisDependency.RIGHT

            highLightColor = Color.TRANSPARENT
            isHighlightEnabled = false
        }


        // Horizontal marker offset of 4dp, converted to pixels.
        val xOffset = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics
        )

        topChart?.apply {
            fractionSize = this@CandlesChart.fractionSize

            // scaling can now only be done on x- and y-axis separately
            setPinchZoom(false)

            isScaleXEnabled = true
            isScaleYEnabled = false

            isAutoScaleMinMaxEnabled = true

            legend.isEnabled = false
            this.setNoDataText("")

            axisRight.apply {
                gridColor = color(requireContext(), R.color.border)
                textColor = color(requireContext(), R.color.textAdditional_50)

                setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART)
                setDrawLabels(true)
                setDrawGridLines(true)
                // Forces exactly five labels, spaced evenly between the axis bounds.
                setLabelCount(5, true)
                setDrawTopYLabelEntry(true)
                setDrawAxisLine(false)
                setDrawGridLinesBehindData(false)

                // Negative values are shown as 0. Every formatted label also goes to
                // applyPaddingToChart, so a wide label widens the right padding just as the last
                // price does.
                valueFormatter = IAxisValueFormatter { value, axis ->
                    if (value < 0) return@IAxisValueFormatter "0"

                    return@IAxisValueFormatter YAxisFormatter.getFormattedValue(value, axis.mEntries, currencyAccuracy)
                        .apply {
                            applyPaddingToChart(this)
                        }
                }
            }

            description.isEnabled = false
            description.textColor = color(requireContext(), R.color.textAdditional_50)
            description.textSize = 10f

            isDragDecelerationEnabled = false
            isDoubleTapToZoomEnabled = false
            setDrawGridBackground(false)

            setDrawBorders(false)
            isTouchEnabled = true
            isDragEnabled = true
            isScaleXEnabled = true
            isScaleYEnabled = false

            legend.isEnabled = false
            axisLeft.isEnabled = false
            axisRight.isEnabled = true
            // Dates appear only on the bottom chart's x axis.
            xAxis.isEnabled = false

            this.marker = CustomMarkerView(
                requireContext(),
                this as CustomChart,
                xOffset,
                10f * resources.displayMetrics.scaledDensity
            )
        }

        // Handles taps on the top chart. It accepts only candle entries and price-line entries
        // (LineEntry), and ignores a highlight whose pixel x lies left of the content or beyond
        // its width, in the right padding.
        topChartSelectionListener = object : OnChartValueSelectedListener {
            override fun onValueSelected(entry: Entry?, h: Highlight?) {
                topChart?.let { topChart ->
                    if (entry == null || (entry !is CandleEntry && entry !is LineEntry)) return
                    if (h != null && (h.xPx > topChart.viewPortHandler.contentWidth() || h.xPx < 0)) return
                    // An entry whose timestamp is not in candleIndexes is dropped before
                    // selectedEntry changes.
                    val index = candleIndexes[entry.data] ?: return
                    selectedEntry = entry
                    // The padding is widened for the selected value, and the marker gets the
                    // decimal count before it refreshes.
                    applyPaddingToChart(entry.y.scale(fractionSize))
                    (topChart.marker as CustomMarkerView).setCountSymbolAfterDots(fractionSize)
                    topChart.marker.refreshContent(entry, h)
                    setTooltip(index)
                }
            }

            override fun onNothingSelected() {
                onValueListener?.onNothingSelected()
                selectedEntry = null
            }
        }

        topChart?.setOnChartValueSelectedListener(topChartSelectionListener)

        bottomChart?.let { chart ->

            chart.drawOrder = arrayOf(
                CombinedChart.DrawOrder.BAR,
                CombinedChart.DrawOrder.LINE
            )

            chart.axisLeft.apply {
                isEnabled = false
            }

            chart.axisRight.apply {
                isEnabled = true
            }

            chart.xAxis.apply {
                setDrawLabels(true)
                setDrawGridLines(false)
                textColor = color(requireContext(), R.color.textAdditional_50)
                setPosition(XAxis.XAxisPosition.BOTTOM)
                setLabelCount(4)
                setAxisLineColor(color(requireContext(), R.color.textAdditional_50))
            }

            chart.isScaleXEnabled = true
            chart.isScaleYEnabled = false
            chart.isAutoScaleMinMaxEnabled = true

            // Each label comes from the candle at that x: its timestamp is formatted for the
            // presenter's period. An x without a candle gets an empty label.
            chart.xAxis.valueFormatter = IAxisValueFormatter { value, axis ->
                candleDataSet.getEntryForXValue(value, 0f)?.let { entry ->
                    Formatter.chartDate(Date(entry.data as Long), (presenter as CandlesChartPresenter<ChartView>).period)
                } ?: ""
            }

            chart.axisRight.apply {
                gridColor = color(requireContext(), R.color.border)
                textColor = color(requireContext(), R.color.textPrimary)

                setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART)

                // A 50 px extra top offset leaves room above the bottom chart's data.
                chart.setExtraOffsets(0f, 50f, 0f, 0f)
                setDrawLabels(true)
                setDrawGridLines(true)
                setLabelCount(5, true)
                setDrawTopYLabelEntry(true)
                setDrawAxisLine(false)
                // The axis starts at 0 unless setBottomAxisValuesForRange sets another minimum, as
                // it does for the symmetric MACD range.
                axisMinimum = 0f
                setDrawGridLinesBehindData(true)
                // Volume labels go through Formatter.scale with 5. MACD and RSI labels use the
                // price-style formatter with currencyAccuracy.
                valueFormatter = IAxisValueFormatter { value, base ->
                    return@IAxisValueFormatter if (settings.bottomVOL.selected) Formatter.scale(value, 5) else YAxisFormatter.getFormattedValue(value, base.mEntries, currencyAccuracy)
                }
            }

            chart.legend.apply {
                isEnabled = false
            }

            chart.description.apply {
                isEnabled = false
            }
            chart.setNoDataText("")
            chart.isDragDecelerationEnabled = false

            // The bottom chart ignores touches and moves only when syncCharts copies the top
            // chart's matrix.
            chart.setTouchEnabled(false)
        }

        // Each gesture ends with the bottom chart synced and both axes refitted. Fling and
        // translate pass isTranslate, which skips the refit while the view sits at the first or
        // last x.
        topChart?.onChartGestureListener = object : OnChartGestureListener {
            override fun onChartGestureEnd(
                me: MotionEvent?,
                lastPerformedGesture: ChartTouchListener.ChartGesture?
            ) {
                (parentFragment as? SymbolDetailFragmentPortrait)?.chartTranslating(false)
                syncCharts()
                updateAxis(isTranslate = false)
                updateBottomAxis()
            }

            override fun onChartGestureStart(
                me: MotionEvent?,
                lastPerformedGesture: ChartTouchListener.ChartGesture?
            ) {
                // At the start of a gesture the top chart is told the rightmost x it may show,
                // taken from dragListener.highestX.
                topChart?.setMaxVisiblePosition(dragListener.highestX)
            }

            override fun onChartLongPressed(me: MotionEvent?) {
                topChart?.setLongPressDetected(true)
            }

            override fun onChartScale(me: MotionEvent?, scaleX: Float, scaleY: Float) {
                (parentFragment as? SymbolDetailFragmentPortrait)?.chartTranslating(true)
                syncCharts()
                updateAxis(isTranslate = false)
                updateBottomAxis()
            }
            override fun onChartDoubleTapped(me: MotionEvent?) {}
            override fun onChartSingleTapped(me: MotionEvent?) {
                // A single tap only refreshes all series and redraws.
                invalidate()
            }

            override fun onChartFling(
                me1: MotionEvent?,
                me2: MotionEvent?,
                velocityX: Float,
                velocityY: Float
            ) {
                updateAxis(isTranslate = true)
                updateBottomAxis(isTranslate = true)
            }

            override fun onChartTranslate(me: MotionEvent?, dX: Float, dY: Float) {
                (parentFragment as? SymbolDetailFragmentPortrait)?.chartTranslating(true)
                syncCharts()
                updateAxis(isTranslate = true)
                updateBottomAxis(isTranslate = true)
            }
        }

        invalidate()


        // Runs before the chart's own touch handling and always returns false, so the chart still
        // receives every event. It only switches dragging on or off.
        topChart?.setOnTouchListener(@SuppressLint("ClickableViewAccessibility")
        object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                event?.let {
                    // Nothing changes during a long press.
                    if (topChart?.isLongPressAction() == true) return false
                    // The direction is cleared at the end of each gesture, so it is detected
                    // afresh for every gesture and then kept until the gesture ends.
                    if (it.action == MotionEvent.ACTION_UP || it.action == MotionEvent.ACTION_CANCEL) dragListener.detectedDirection = null

                    if (dragListener.detectedDirection == null) {
                        dragListener.intercept(it)
                        val isNotRight = dragListener.detectedDirection != CandleDragListener.Direction.right
                        val visibleXRounded = (topChart?.highestVisibleX ?: 0f).roundX()
                        // highestX went through roundX as well, so exact equality is meaningful
                        // here.
                        val isAtEndPosition = visibleXRounded == dragListener.highestX

                        topChart?.setChartAtTheEnd(visibleXRounded.toFloat() >= candleDataSet.xMax)

                        // Dragging is turned off only when the view already shows the rightmost
                        // position and the direction is anything other than right, including no
                        // direction yet. Away from the end, dragging is always allowed.
                        val allowDrag = if (isNotRight && isAtEndPosition) {
                            false
                        } else {
                            true
                        }

                        topChart?.isDragEnabled = allowDrag
                    }
                }
                return false
            }
        })
    }

    /**
     * Fits the bottom axis to the bottom chart's visible x range. While translating, it does
     * nothing once the view touches the first or last volume x.
     */
    private fun updateBottomAxis(isTranslate: Boolean = false) {
        bottomChart?.let {
            val lowestVisibleX = it.lowestVisibleX
            val highestVisibleX = it.highestVisibleX

            if (isTranslate && lowestVisibleX == volumeDataSet.values.first().x || isTranslate && highestVisibleX == volumeDataSet.values.last().x)
                return

            return setBottomAxisValuesForRange(lowestVisibleX, highestVisibleX)
        }
    }

    /**
     * calcMinMaxY on the combined data refreshes every attached set for the window, and the branch
     * for currentBottomChart then sets the axis bounds. An exception is printed and the previous
     * bounds stay.
     */
    private fun setBottomAxisValuesForRange(minXRange: Float, maxXRange: Float) {
        try {
            bottomChart?.let { chart ->
                (chart.data as CombinedData).calcMinMaxY(minXRange, maxXRange)

                // The minimum stays 0 unless a branch below changes it.
                var minChart = 0f
                var maxChart: Float = 0f
                when (settings.currentBottomChart) {
                    BottomChart.VOLUME -> {
                        volumeDataSet.calcMinMaxY(minXRange, maxXRange)
                        lineMAVolumeDataSet.calcMinMaxY(minXRange, maxXRange)
                        val min = minOf(volumeDataSet.yMin, lineMAVolumeDataSet.yMin)
                        val max = maxOf(volumeDataSet.yMax, lineMAVolumeDataSet.yMax)
                        // Volume adds 10% of the spread above the largest value. For bars of 200
                        // to 1200 the top becomes 1300 before Formatter rounds it with 5.
                        maxChart = Formatter.scaleWithoutAbbreviation(max + abs(max - min) / 10, 5).toFloat()
                    }
                    BottomChart.MACD -> {
                        lineMACDDataSet.calcMinMaxY(minXRange, maxXRange)
                        lineMACDSignalDataSet.calcMinMaxY(minXRange, maxXRange)
                        val min = minOf(lineMACDDataSet.yMin, lineMACDSignalDataSet.yMin)
                        val max = maxOf(lineMACDDataSet.yMax, lineMACDSignalDataSet.yMax)
                        // MACD example: for values -1.2 to 3.4 the shift is 0.46 and limitLine is
                        // max(3.86, 1.66) = 3.86, floored to 3, so the axis runs -3 to 3. When the
                        // floor is 0, as for a limit of 0.37, the unfloored 0.37 is kept.
                        val shift = abs(max - min) / 10
                        val limitLine = max(
                            abs(max + shift),
                            abs(min - shift)
                        ).toDouble()

                        maxChart = floor(limitLine).toFloat()
                        if (maxChart == 0f)
                            maxChart = limitLine.toFloat()

                        // symmetric range around zero
                        minChart = -maxChart
                    }
                    BottomChart.RSI -> {
                        // RSI pads 10% of the spread on each side and caps the top at 100. The
                        // minimum stays 0 when the padded low is negative. For 30 to 70 the axis
                        // is 26 to 74; for 20 to 98 the top of 105.8 is capped at 100.
                        lineRSIDataSet.calcMinMaxY(minXRange, maxXRange)
                        val tmpMin = lineRSIDataSet.yMin
                        val tmpMax = lineRSIDataSet.yMax
                        val middle = abs(tmpMax - tmpMin) / 10
                        val lowLimit = tmpMin - middle
                        maxChart = tmpMax + middle

                        if (maxChart > 100f) maxChart = 100f
                        if (lowLimit >= 0f) minChart = lowLimit
                    }
                }

                bottomChart?.axisRight?.axisMaximum = maxChart
                bottomChart?.axisRight?.axisMinimum = minChart
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Fits the top axis to the visible entries. Since x equals the index, truncating the visible x
     * bounds to ints finds the entry range. If either end has no entry, the axis is left
     * unchanged.
     */
    private fun updateAxis(isTranslate: Boolean) {
        topChart?.let {
            val lowestVisibleX = it.lowestVisibleX
            val highestVisibleX = it.highestVisibleX

            // While translating, refitting stops once the view reaches the first or last x.
            if (isTranslate && highestVisibleX == currentDataSet.values.last().x || isTranslate && lowestVisibleX == currentDataSet.values.first().x)
                return

            val x1 = currentDataSet.getIndexInEntries(lowestVisibleX.toInt())
            val x2 = currentDataSet.getIndexInEntries(highestVisibleX.toInt())
            if (x1 == -1 || x2 == -1) {
                return
            }

            setAxisValuesForRange(x1, x2)
        }
    }

    /**
     * Fits the right axis to entries x1..x2 of the shown series. The range is clamped to the merged
     * candles' body bounds, and falls back to the full visible min/max if clamping inverts it. 10%
     * headroom is added on each side: a range of 100..200 becomes 90..210 before rounding.
     */
    private fun setAxisValuesForRange(x1: Int, x2: Int) {
        // calcMinMaxY takes x values. Because x equals the arrival index, passing entry indices
        // selects the same candles.
        currentDataSet.calcMinMaxY(x1, x2)
        val tmpMin = if (currentDataSet.yMin < yMin) yMin else currentDataSet.yMin
        val tmpMax = if (currentDataSet.yMax > yMax) yMax else currentDataSet.yMax
        val min: Float
        val max: Float
        if (tmpMin <= tmpMax) {
            min = tmpMin
            max = tmpMax
        } else {
            min = currentDataSet.yMin
            max = currentDataSet.yMax
        }

        val shift = (max - min) / 10

        val minLimit = min - shift
        val maxLimit = max + shift

        // The decimal count is raised until the padded range spans at least four steps of its last
        // digit; see calcAccuracy.
        currentAccuracy = calcAccuracy(minLimit, maxLimit, axisAccuracy)

        // The top bound rounds up and the bottom bound rounds down, so the rounded axis still
        // contains the padded range.
        val maxValue = Formatter.formatForAxisWithAccuracy(
            value = maxLimit,
            number = currentAccuracy,
            roundUp = true
        )
        val minValue = Formatter.formatForAxisWithAccuracy(
            value = minLimit,
            number = currentAccuracy,
            roundUp = false
        )

        topChart?.axisRight?.axisMaximum = maxValue
        topChart?.axisRight?.axisMinimum = minValue
    }

    /**
     * Builds a candle entry with x = index and data = timestamp; Candle.max and Candle.min become
     * the high and the low.
     */
    private fun Candle.toEntry(index: Int) = CandleEntry(
        index.toFloat(),
        max.toFloat(),
        min.toFloat(),
        open.toFloat(),
        close.toFloat(),
        timestamp
    )

    /**
     * Builds a close-price entry with the same x and data as the candle entry.
     */
    private fun Candle.toLineEntry(index: Int): Entry = LineEntry(
        index.toFloat(),
        close.toFloat(),
        timestamp
    )

    /**
     * Keeps only the Candle items of the batch. The result may be empty but is never null.
     */
    private fun List<ChartData>.toCandlesData(): List<Candle>? {
        return filterIsInstance<Candle>()
    }

    /**
     * A separate type lets the selection listener accept price-line entries and reject entries of
     * other types.
     */
    class LineEntry(
        x: Float,
        y: Float,
        data: Any
    ) : Entry(x, y, data)

    /**
     * Raises the decimal count until min and max differ once truncated to it, and their truncated
     * difference is at least four units of the last digit. Example: for 100.12 to 100.15 starting
     * at 1, both truncate to 100.1; at 2 the difference 0.03 is below the step 0.04; at 3 the
     * difference 0.030 exceeds 0.004, so 3 is returned.
     */
    private fun calcAccuracy(min: Float, max: Float, accuracy: Int): Int {
        /**
         * Equal bounds return the starting value at once. Accuracy 0 also returns at once, which
         * ends a recursion that started below 0.
         */
        if (min == max) return accuracy
        if (accuracy == 0) return accuracy
        try {
            val minLimit = BigDecimal(min.toString()).setScale(accuracy, RoundingMode.DOWN)
            val maxLimit = BigDecimal(max.toString()).setScale(accuracy, RoundingMode.DOWN)
            if (minLimit.equals(maxLimit)) {
                return calcAccuracy(
                    min,
                    max,
                    accuracy + 1
                )
            }

            // Computes 4 × 10^-accuracy as a double and passes it through its string form, so
            // BigDecimal gets the short decimal form.
            val minStep =
                BigDecimal((4 * 10.0.pow(-accuracy.toDouble())).toString())

            val range = maxLimit.subtract(minLimit)

            if (minStep.compareTo(range) > 0) {
                return calcAccuracy(
                    min,
                    max,
                    accuracy + 1
                )
            }
        } catch (e: Exception) {
            // A conversion failure, such as a NaN or infinite bound, returns the current accuracy.
            return accuracy
        }
        return accuracy
    }

    /**
     * Copies the horizontal scale and translation from the top chart's touch matrix into the
     * bottom chart's matrix. The bottom chart keeps its own vertical values, then its viewport is
     * refreshed.
     */
    fun syncCharts() {
        val mMatrixA = FloatArray(9)
        val mMatrixV = FloatArray(9)
        var matrixA: Matrix
        topChart?.let {
            matrixA = it.viewPortHandler.matrixTouch
            matrixA.getValues(mMatrixA)
        }
        bottomChart?.let {
            val matrixV = it.viewPortHandler.matrixTouch
            matrixV.getValues(mMatrixV)

            mMatrixV[Matrix.MTRANS_X] = mMatrixA[Matrix.MTRANS_X]
            mMatrixV[Matrix.MSCALE_X] = mMatrixA[Matrix.MSCALE_X]

            matrixV.setValues(mMatrixV)

            it.viewPortHandler.refresh(matrixV, it, true)
        }
    }

    /**
     * When the connection returns, resubscribes to candles for the current symbol and period. A
     * blank symbol means there is nothing to subscribe to.
     */
    override fun onNetworkChanged(connected: Boolean) {
        if (connected) {
            if (presenter.symbol.isNotBlank()) {
                PublicSubscriptionManager.subscribeCandles(presenter.symbol, (presenter as CandlesChartPresenter<ChartView>).period)
            }
        }
    }

    /**
     * The order matters. Series are emptied and indicators reattached, then loading is shown. The
     * flags make the next addChartData do a first-load fit with a posted reveal. The old period is
     * unsubscribed before the presenter's period is replaced and a new subscription starts.
     */
    fun changePeriod(period: String) {
        cleanUp()
        invalidateAllIndicators()
        showLoading()
        firstLoad = true
        changePeriod = true
        selectedEntry = null
        presenter.let {
            it as CandlesChartPresenter<ChartView>
            // Uses the old period, so it must run before it.period is assigned.
            PublicSubscriptionManager.unsubscribeCandles(it.symbol, it.period)
            macdCalculator.changePeriod()
            it.dispose()
            it.period = period
            it.subscribeToCharts()
        }
    }

    private fun updateLastTooltip() {
        // The tooltip is refreshed only while the selected entry is the last candle. The elvis
        // operator binds before !=, so no selection compares -1; in that case setTooltip finds no
        // selected entry and does nothing.
        if (selectedEntry?.x?.toInt() ?: -1 != candleArray.lastIndex) return
        setTooltip(candleDataSet.values.lastIndex)
    }

    /**
     * Builds the tooltip models from the candle at index and from every indicator at the selected
     * entry's x, and passes them to onValueListener.
     */
    private fun setTooltip(index: Int) {
        selectedEntry?.let { entry ->
            val item = candleArray.getOrNull(index) ?: return
            val open = item.open.toDouble()
            val close = item.close.toDouble()
            val max = item.max.toDouble()
            val low = item.min.toDouble()
            val value = entry.y
            val date = Date(entry.data as Long)
            val volume = item.volumeQuote.toDouble()
            val candleModel = CandleDataModel(open, close, max, low, value, date, volume)

            val xChart = entry.x

            // Each indicator value is null when its set is not attached, is empty, or starts after
            // this x, as during an indicator's warm-up. A set whose first point is at x 19 gives
            // null for x 5.
            val topMA = if (lineMADataSet.xMin > xChart || !linesData.contains(lineMADataSet) || lineMADataSet.values.size == 0) {
                null
            } else {
                lineMADataSet.getEntryForXValue(xChart, 0f).y
            }

            val topEMA = if (lineEMADataSet.xMin > xChart || !linesData.contains(lineEMADataSet) || lineEMADataSet.values.size == 0) {
                null
            } else {
                lineEMADataSet.getEntryForXValue(xChart, 0f).y
            }


            val topBB = if (lineBBDataSet[0].xMin > xChart || !linesData.contains(lineBBDataSet[0]) || lineBBDataSet[0].values.size == 0) {
                null
            } else {
                // The bands are read as center, upper and lower, in lineBBDataSet order.
                lineBBDataSet.map { it.getEntryForXValue(xChart, 0f).y }
            }

            val bottomMASignal = if (lineMACDDataSet.xMin > xChart || !bottomLinesData.contains(lineMACDDataSet) || lineMACDDataSet.values.size == 0) {
                null
            } else {
                lineMACDDataSet.getEntryForXValue(xChart, 0f).y
            }
            val bottomEMASignal = if (lineMACDSignalDataSet.xMin > xChart || !bottomLinesData.contains(lineMACDSignalDataSet) || lineMACDSignalDataSet.values.size == 0) {
                null
            } else {
                lineMACDSignalDataSet.getEntryForXValue(xChart, 0f).y
            }
            val bottomBARSignal = if (barMACDDataSet.xMin > xChart || !bottomBarsData.contains(barMACDDataSet) || barMACDDataSet.values.size == 0) {
                null
            } else {
                barMACDDataSet.getEntryForXValue(xChart, 0f).y
            }
            val bottomRSISignal = if (lineRSIDataSet.xMin > xChart || !bottomLinesData.contains(lineRSIDataSet) || lineRSIDataSet.values.size == 0) {
                null
            } else {
                lineRSIDataSet.getEntryForXValue(xChart, 0f).y
            }

            onValueListener?.onValueSelected(
                candleModel, TopBarDataModel(topMA, topEMA, topBB),
                BottomBarDataModel(bottomRSISignal, bottomMASignal, bottomEMASignal, bottomBARSignal), xChart
            )
        }
    }

    /**
     * Resets the zoom and empties the price series, every calculator and all chart containers. It
     * also clears candleIndexes and candleArray, so indices start again at 0 with the next batch.
     */
    private fun cleanUp() {
        topChart?.fitScreen()
        bottomChart?.fitScreen()
        candleDataSet.clear()
        maCalculator.reset()
        emaCalculator.reset()
        bbCalculator.reset()
        volumeCalculator.reset()
        maVolumeCalculator.reset()
        rsiCalculator.reset()
        macdCalculator.reset()
        candleData.clearValues()
        linesData.clearValues()
        topChart?.clear()
        topChartData.clearValues()
        bottomLinesData.clearValues()
        lineTypeChartDataSet.clear()
        lineRSIDataSet.clear()
        emptyLine.clear()
        bottomChartData.clearValues()
        bottomBarsData.clearValues()
        bottomChart?.clear()
        fastEmaList.clear()
        slowEmaList.clear()
        candleIndexes.clear()
        candleArray.clear()
        invalidate()
    }

    /**
     * Notifies every data set and container so that cached min, max and counts match the entries,
     * then redraws both charts.
     */
    fun invalidate() {
        candleData.notifyDataChanged()
        lineMADataSet.notifyDataSetChanged()
        lineEMADataSet.notifyDataSetChanged()
        candleDataSet.notifyDataSetChanged()
        lineBBDataSet.forEach { it.notifyDataSetChanged() }
        lineTypeChartDataSet.notifyDataSetChanged()
        volumeDataSet.notifyDataSetChanged()
        lineMAVolumeDataSet.notifyDataSetChanged()
        emptyLine.notifyDataSetChanged()
        lineMACDDataSet.notifyDataSetChanged()
        lineMACDSignalDataSet.notifyDataSetChanged()
        barMACDDataSet.notifyDataSetChanged()
        lineRSIDataSet.notifyDataSetChanged()
        invalidateTopChart()
        invalidateBottomChart()
    }

    /* INDICATOR */

    private fun invalidateTopChart() {
        linesData.notifyDataChanged()
        topChartData.notifyDataChanged()
        topChart?.notifyDataSetChanged()
        topChart?.invalidate()
    }

    private fun invalidateBottomChart() {
        bottomBarsData.notifyDataChanged()
        bottomLinesData.notifyDataChanged()
        bottomChartData.notifyDataChanged()
        bottomChart?.notifyDataSetChanged()
        bottomChart?.invalidate()
    }

    /**
     * Replaces all six settings at once, then reattaches and recomputes the series and refits the
     * bottom axis for whichever panel is now current.
     */
    override fun setIndicators(indicators: Indicators) {
        settings.topMA = indicators.topMA
        settings.topEMA = indicators.topEMA
        settings.topBB = indicators.topBB
        settings.bottomVOL = indicators.bottomVolume
        settings.bottomMACD = indicators.bottomMACD
        settings.bottomRSI = indicators.bottomRSI
        invalidateAllIndicators()
        updateBottomAxis()
    }

    override fun topIndicatorIsChanged(topIndicator: Indicator) {
        when (topIndicator) {
            is IndicatorTopMA -> {
                // MA and EMA share the IndicatorTopMA type; isEMA picks which setting and series
                // change.
                if (topIndicator.isEMA) {
                    settings.topEMA = topIndicator
                    updateTopEMADataSet()
                } else {
                    settings.topMA = topIndicator
                    updateTopMADataSet()
                }
            }
            is IndicatorTopBB -> {
                settings.topBB = topIndicator
                updateTopBBDataSet()
            }
        }
        updateLastTooltip()
        invalidateTopChart()
    }

    /**
     * Stores the changed bottom setting, updates its series and tooltip, then refits the bottom
     * axis for the current panel.
     */
    override fun bottomIndicatorIsChanged(bottomIndicator: Indicator) {
        when (bottomIndicator) {
            is IndicatorBottomVolume -> {
                settings.bottomVOL = bottomIndicator
                updateBottomVolumeDataSet()
            }
            is IndicatorBottomMACD -> {
                settings.bottomMACD = bottomIndicator
                updateBottomMACDDataSet()
            }
            is IndicatorBottomRSI -> {
                settings.bottomRSI = bottomIndicator
                updateBottomRSIDataSet()
            }
        }
        updateLastTooltip()
        invalidateBottomChart()
        updateBottomAxis()
    }

    /**
     * Switching to candles removes every copy of the price-line set and attaches the candle set.
     * The selection is cleared because its entry belongs to the old series.
     */
    override fun candlesChartSelected() {
        if (currentDataSet == candleDataSet) return

        currentDataSet = candleDataSet
        selectedEntry = null

        while (linesData.contains(lineTypeChartDataSet)) {
            linesData.removeDataSet(lineTypeChartDataSet)
        }

        candleData.addDataSet(candleDataSet)
        invalidate()
        updateAxis(isTranslate = false)
    }

    /**
     * Switching to the price line removes every copy of the candle set and attaches the line set,
     * then refits the axis for it.
     */
    override fun lineChartSelected() {
        if (currentDataSet == lineTypeChartDataSet) return

        currentDataSet = lineTypeChartDataSet
        selectedEntry = null

        while (candleData.contains(candleDataSet)) {
            candleData.removeDataSet(candleDataSet)
        }

        linesData.addDataSet(lineTypeChartDataSet)
        invalidate()
        updateAxis(isTranslate = false)
    }

    override fun onDestroyView() {
        compositeDisposable.dispose()
        super.onDestroyView()
    }

    /**
     * The call order decides currentBottomChart. Volume, MACD and RSI run in turn and each
     * selected one overwrites it, so with several selected, RSI wins over MACD and MACD over
     * volume.
     */
    private fun invalidateAllIndicators() {
        updateTopMADataSet()
        updateTopEMADataSet()
        updateTopBBDataSet()
        updateBottomVolumeDataSet()
        updateBottomMACDDataSet()
        updateBottomRSIDataSet()
        invalidateTopChart()
        invalidateBottomChart()
        invalidateTopChart()
        invalidateBottomChart()
    }

    /**
     * Attaches the MA line once when it is selected and detaches it otherwise. It recalculates
     * only when the calculator reports that the indicator settings changed.
     */
    private fun updateTopMADataSet() {
        // add dataSet
        if (settings.topMA.selected) {
            if (linesData.getIndexOfDataSet(lineMADataSet) == -1) {
                linesData.addDataSet(lineMADataSet)
            }
        } else
            linesData.removeDataSet(lineMADataSet)

        // recalculate dataSet
        if (maCalculator.indicatorIsChanged(settings.topMA)) {
            maCalculator.setIndicator(settings.topMA)
            maCalculator.calculate()
        }
    }

    private fun updateTopEMADataSet() {
        // add dataSet
        if (settings.topEMA.selected) {
            if (linesData.getIndexOfDataSet(lineEMADataSet) == -1) {
                linesData.addDataSet(lineEMADataSet)
            }
        } else
            linesData.removeDataSet(lineEMADataSet)

        // recalculate dataSet
        if (emaCalculator.indicatorIsChanged(settings.topEMA)) {
            emaCalculator.setIndicator(settings.topEMA)
            emaCalculator.calculate()
        }
    }

    private fun updateTopBBDataSet() {
        // add dataSet
        val selected = settings.topBB.selected
        if (selected) {
            for (aBollingerBand in lineBBDataSet) {
                if (linesData.getIndexOfDataSet(aBollingerBand) == -1) {
                    linesData.addDataSet(aBollingerBand)
                }
            }
        } else {
            for (dataSet in lineBBDataSet) {
                linesData.removeDataSet(dataSet)
            }
        }

        // recalculate dataSet
        if (bbCalculator.indicatorIsChanged(settings.topBB)) {
            bbCalculator.setIndicator(settings.topBB)
            bbCalculator.calculate()
        }
    }

    /**
     * Volume bars are attached when selected, and the MA line only if maShow is also set. Both
     * calculators take the new settings when either reports a change. Volume is calculated first,
     * because the MA calculator was built on the volume bars.
     */
    private fun updateBottomVolumeDataSet() {
        // add dataSet
        if (settings.bottomVOL.selected) {
            settings.currentBottomChart = BottomChart.VOLUME
            if (bottomBarsData.getIndexOfDataSet(volumeDataSet) == -1) {
                bottomBarsData.addDataSet(volumeDataSet)
                bottomChartData.setData(bottomBarsData)
            }
            if (settings.bottomVOL.maShow && bottomLinesData.getIndexOfDataSet(lineMAVolumeDataSet) == -1) {
                bottomLinesData.addDataSet(lineMAVolumeDataSet)
                bottomChartData.setData(bottomLinesData)
            }
        } else {
            bottomBarsData.removeDataSet(volumeDataSet)
            bottomLinesData.removeDataSet(lineMAVolumeDataSet)
        }


        // recalculate dataSet
        val topMaMolumeIndicator = settings.bottomVOL.toTopMA()
        if (volumeCalculator.indicatorIsChanged(settings.bottomVOL)
            || maVolumeCalculator.indicatorIsChanged(topMaMolumeIndicator)
        ) {
            volumeCalculator.setIndicator(settings.bottomVOL)
            maVolumeCalculator.setIndicator(topMaMolumeIndicator)
            volumeCalculator.calculate()
            maVolumeCalculator.calculate()
        }
    }

    /**
     * Whether the bar set is attached decides for all three MACD sets, which are attached and
     * removed together.
     */
    private fun updateBottomMACDDataSet() {
        // add dataSet
        if (settings.bottomMACD.selected) {
            settings.currentBottomChart = BottomChart.MACD
            if (bottomBarsData.getIndexOfDataSet(barMACDDataSet) == -1) {
                bottomBarsData.addDataSet(barMACDDataSet)
                bottomLinesData.addDataSet(lineMACDDataSet)
                bottomLinesData.addDataSet(lineMACDSignalDataSet)
                bottomChartData.setData(bottomBarsData)
                bottomChartData.setData(bottomLinesData)
            }
        } else {
            bottomBarsData.removeDataSet(barMACDDataSet)
            bottomLinesData.removeDataSet(lineMACDDataSet)
            bottomLinesData.removeDataSet(lineMACDSignalDataSet)
        }

        // recalculate dataSet
        if (macdCalculator.indicatorIsChanged(settings.bottomMACD)) {
            macdCalculator.setIndicator(settings.bottomMACD)
            macdCalculator.calculate()
        }
    }

    /**
     * The RSI line is attached once when selected and removed otherwise. It is recalculated only
     * when its calculator reports changed settings.
     */
    private fun updateBottomRSIDataSet() {
        // add dataSet
        if (settings.bottomRSI.selected) {
            settings.currentBottomChart = BottomChart.RSI
            if (bottomLinesData.getIndexOfDataSet(lineRSIDataSet) == -1) {
                bottomLinesData.addDataSet(lineRSIDataSet)
                bottomChartData.setData(bottomLinesData)
            }
        } else {
            bottomLinesData.removeDataSet(lineRSIDataSet)
        }
        // recalculate dataSet
        if (rsiCalculator.indicatorIsChanged(settings.bottomRSI)) {
            rsiCalculator.setIndicator(settings.bottomRSI)
            rsiCalculator.calculate()
        }
    }
}
