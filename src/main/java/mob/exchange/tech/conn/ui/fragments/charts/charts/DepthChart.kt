/*
 * Renders an order book depth chart in a fragment, drawing cumulative ask and bid volume against
 * price as two filled lines on the right axis. Data arrives through addChartData or
 * updateChartData as a list whose first element holds both sides. updateOrderBook trims each side
 * to a price window, accumulates sizes with sumList, builds x-sorted entries and replaces
 * chartData. It then derives a rounded y-axis maximum and kilo/mega flags, which the axis
 * formatters read at draw time, and applyAppearance styles the sets, attaches the data and
 * reconfigures the chart. chart is lateinit, so onCreateView must run before any of these.
 */
package mob.exchange.tech.conn.ui.fragments.charts.charts

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.github.mikephil.charting.utils.EntryXComparator
import io.reactivex.disposables.CompositeDisposable
import java.math.BigDecimal
import java.util.Collections
import kotlin.math.pow
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.network.sockets.dto.response.candle.ChartData
import mob.exchange.tech.conn.data.network.sockets.dto.response.orderbook.AskBid
import mob.exchange.tech.conn.ui.fragments.charts.presenters.detail.ChartPresenter
import mob.exchange.tech.conn.ui.fragments.charts.presenters.detail.DepthPresenter
import mob.exchange.tech.conn.ui.views.charts.CustomChart
import mob.exchange.tech.conn.ui.views.charts.marker.CustomCenterMarkerView
import mob.exchange.tech.conn.ui.views.detail.ChartView
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.extensions.color

open class DepthChart : ChartsFragment(), CustomChart {
    /**
     * Set by hasKilosOrMegas from the x (price) and y (cumulative volume) maxima of chartData.
     */
    private var hasXKilos: Boolean? = null
    private var hasXMegas: Boolean? = null
    private var hasYKilos: Boolean? = null
    private var hasYMegas: Boolean? = null

    /**
     * One plotted point: sum is the running total of order sizes from the side's first level
     * through the level at price.
     */
    data class Depth(
            val sum: Double,
            val price: BigDecimal
    )

    /**
     * Carries both order book sides as one ChartData; updateChartData reads only the first list
     * element and casts it to this type.
     */
    data class AskBidHolder(
            var ask: List<AskBid>,
            var bid: List<AskBid>
    ) : ChartData

    lateinit var chart: LineChart

    override var presenter: ChartPresenter<ChartView> = DepthPresenter()

    override val paddingRightAdapted
        get() = chart.axisRight.axisLineWidth

    override val widthChart
        get() = chart.width.toFloat()
    /**
     * Subtracts chartVerticalPadding once, the same dimension setupChart uses as both the top and
     * the bottom viewport offset.
     */
    override val heightChart
        get() = chart.height.toFloat() - chartVerticalPadding

    override fun hasXData() = false

    /**
     * The property below already generates a JVM setter with this signature, so JvmName renames
     * this function to avoid the clash.
     */
    @JvmName("setOnValueListenerFn") fun setOnValueListener(value: OnDepthChartValueListener?) { onValueListener = value }
    var onValueListener: OnDepthChartValueListener? = null

    /**
     * Lazy because it needs requireContext; it is first built when setupChart assigns the marker.
     */
    private val chartMarker: CustomCenterMarkerView by lazy { CustomCenterMarkerView(requireContext(), this) }

    private var compositeDisposable = CompositeDisposable()

    /**
     * Lazy because it reads resources, so the fragment must be attached at first use.
     */
    private val chartVerticalPadding by lazy { resources.getDimension(R.dimen.depth_chart_padding) }

    /**
     * Replaced by initChart. updateOrderBook builds local sets instead, so after an update these
     * fields still hold the earlier sets while chartData points at the new ones.
     */
    var dataSetAsk = LineDataSet(ArrayList(), "Ask")
    var dataSetBid = LineDataSet(ArrayList(), "Bid")
    var chartData = LineData(dataSetAsk, dataSetBid)

    override fun addChartData(data: List<ChartData>) {
        updateChartData(data)
    }

    override fun updateChartData(data: List<ChartData>) {
        // data must be non-empty with an AskBidHolder first, or indexing or the cast throws; later
        // elements are ignored.
        updateOrderBook((data[0] as AskBidHolder).ask, (data[0] as AskBidHolder).bid)
    }

    /**
     * Resets to empty sets and styles them; applyAppearance touches chart, so this must follow
     * onCreateView.
     */
    override fun initChart() {
        dataSetAsk = LineDataSet(ArrayList(), "Ask")
        dataSetBid = LineDataSet(ArrayList(), "Bid")
        chartData = LineData(dataSetAsk, dataSetBid)
        applyAppearance(dataSetAsk, dataSetBid, false)
        onVisibilityChanged(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_depth, container, false)
        chart = view.findViewById(R.id.depth_chart)
        return view
    }

    override fun onResume() {
        super.onResume()
        onVisibilityChanged(true)
    }

    override fun onVisibilityChanged(visible: Boolean) {
        if (visible) {
            updateChartWithTempValues()
        }
        super.onVisibilityChanged(visible)
    }

    override fun onDestroy() {
        // Disposes subscriptions before the parent's teardown.
        compositeDisposable.dispose()
        super.onDestroy()
    }

    private fun updateOrderBook(ask: List<AskBid>, bid: List<AskBid>) {

        // Keeps asks priced below the first ask plus its delta: with ask[0] at 100 the delta is
        // about 10, so asks under 110 stay. ask must be non-empty, and this runs outside the try
        // below.
        val askFiltered = ask.filter {
            (it.price < (ask[0].price + calculateDelta(ask[0].price)))
        }

        // Keeps bids above the first bid minus its delta: with bid[0] at 100, bids above 90 stay.
        val bidFiltered = bid.filter {
            (it.price > (bid[0].price - calculateDelta(bid[0].price)))
        }

        // Both sides are sampled against bidFiltered.size; sumList shows how that count sets the
        // step.
        val askSumList = askFiltered.sumList(bidFiltered.size)
        // Reversed so the bid list runs from the last level back to the first; entries are sorted
        // by x later anyway.
        val bidSumList = bidFiltered.sumList(bidFiltered.size).reversed()

        val dataSetAsk = LineDataSet(ArrayList(), "Ask")
        val dataSetBid = LineDataSet(ArrayList(), "Bid")

        val bidEntries = ArrayList<Entry>()
        val askEntries = ArrayList<Entry>()

        bidSumList.withIndex().sortedBy { it.index }.forEach {
            val depth = it.value
            // x is price, y is cumulative size, and data holds the price as a Double, which the
            // selection listener casts back.
            bidEntries.add(Entry(depth.price.toFloat(), depth.sum.toFloat(), depth.price.toDouble()))
        }

        askSumList.withIndex().sortedBy { it.index }.forEach {
            val depth = it.value
            askEntries.add(Entry(depth.price.toFloat(), depth.sum.toFloat(), depth.price.toDouble()))
        }

        // The chart library expects entries sorted by x for drawing and highlight lookup.
        Collections.sort(bidEntries, EntryXComparator())
        Collections.sort(askEntries, EntryXComparator())

        // Bid-side entries go into the set labelled Bid, and ask-side entries into the Ask set.
        for (entry in bidEntries) {
            dataSetBid.addEntry(entry)
        }

        for (entry in askEntries) {
            dataSetAsk.addEntry(entry)
        }

        try {
            // chartData must be replaced first because calculateYAxis and hasKilosOrMegas read its
            // maxima; an exception here is logged and the new data is not attached.
            chartData = LineData(dataSetAsk, dataSetBid)
            calculateYAxis()
            hasKilosOrMegas()
            chartData.notifyDataChanged()
            applyAppearance(dataSetAsk, dataSetBid, false)
        } catch (e: Exception) {
            Log.e("DepthChart", e.message, e)
        }
    }

    /**
     * The formatters read these flags and treat null as false. Until updateOrderBook has run, they
     * are still null.
     */
    private fun hasKilosOrMegas() {
        hasYKilos = chartData.yMax.toInt() >= 1000
        hasXKilos = chartData.xMax.toInt() >= 1000
        hasYMegas = chartData.yMax.toInt() >= 1000000
        hasXMegas = chartData.xMax.toInt() >= 1000000
    }

    private fun calculateYAxis() {
        // Rounds the maximum up using its first two digits: 3712 gives 4000, 3212 gives 3500.
        val numString = chartData.yMax.toInt().toString()

        if (numString.length > 1) {
            // A non-digit character, such as a leading minus, makes toInt throw, and the empty
            // catch leaves axisMaximum unchanged.
            try {
                val firstNum = numString[0].toString().toInt()
                val secondNum = numString[1].toString().toInt()
                if (secondNum >= 5) {
                    chart.axisRight.axisMaximum = ((firstNum + 1) * 10.0.pow((numString.length - 1).toDouble())).toFloat()
                } else {
                    chart.axisRight.axisMaximum = (((firstNum * 10) + 5) * 10.0.pow((numString.length - 2).toDouble())).toFloat()
                }
            } catch (e: Exception) {
            }
        } else {
            // Single digits get one added: 7 gives 8 and 0 gives 1.
            chart.axisRight.axisMaximum = (numString.toInt() + 1).toFloat()
        }
    }

    /**
     * Returns the half-width of the price window each side keeps, relative to that side's first
     * price.
     */
    private fun calculateDelta(stock: BigDecimal): BigDecimal {
        return stock.times(RANGE_FACTOR)
    }

    fun deselectValues() {
        // The isInitialized check avoids touching chart before onCreateView has set it.
        if (!isPaused && ::chart.isInitialized) {
            chart.highlightValue(null)
        }
    }

    /**
     * Styles the passed sets but attaches the field chartData, so callers must already have
     * pointed chartData at a LineData holding these sets.
     */
    open fun applyAppearance(dataSetAsk: LineDataSet, dataSetBid: LineDataSet, resetHighlight: Boolean) {

        dataSetAsk.apply {
            setDrawFilled(true)
            setDrawValues(false)
            setDrawCircles(false)
            setDrawHighlightIndicators(false)
            color = requireContext().color(R.color.red)
            fillDrawable = ContextCompat.getDrawable(requireContext(), R.drawable.depth_bg_ask)
            axisDependency = YAxis.AxisDependency.RIGHT
        }

        dataSetBid.apply {
            setDrawFilled(true)
            setDrawValues(false)
            setDrawCircles(false)
            setDrawHighlightIndicators(false)
            color = requireContext().color(R.color.positive)
            fillDrawable = ContextCompat.getDrawable(requireContext(), R.drawable.depth_bg_bid)
            axisDependency = YAxis.AxisDependency.RIGHT
        }

        // Must precede setupChart, which reads chart.data.xMax.
        chart.data = chartData

        setupChart(resetHighlight)

        // The chart keeps a single selection listener, so each call replaces the previous one.
        chart.setOnChartValueSelectedListener(object : OnChartValueSelectedListener {
            override fun onNothingSelected() {
                onValueListener?.onNothingSelected()
            }

            override fun onValueSelected(e: Entry?, h: Highlight?) {
                e ?: return
                // Reports the entry's price from its data and its cumulative volume from y; an
                // entry without Double data would fail the cast.
                onValueListener?.onValueSelected(e.data as Double, e.y.toDouble())
            }
        })

        // Recomputes data bounds, lets the chart recalculate its axes, then redraws.
        chartData.notifyDataChanged()
        chart.notifyDataSetChanged()
        chart.invalidate()
    }

    /**
     * Running totals sampled at a step of size / sizeL items. With 10 items and sizeL 5 the step
     * is 2, so items 1, 3, 5, 7 and 9 are kept, then a final point, for 6 points.
     */
    fun List<AskBid>.sumList(sizeL: Int): List<Depth> {
        val depths = mutableListOf<Depth>()
        var itemFull = 0.0
        var countItem = 0.0
        var nextItem = 0.0
        // sizeL 0 makes the step infinite for a non-empty list, so only the first item and the
        // final point are added.
        val mod = size / sizeL.toDouble()
        forEach { item ->
            itemFull += item.size
            countItem++

            if ((countItem - nextItem) > 0) {
                nextItem += mod
                depths.add(Depth(itemFull, item.price))
            }
        }
        if (isNotEmpty()) {
            // Always ends at the full total and the last price; when the step is 1, this repeats
            // the last point already added.
            depths.add(Depth(itemFull, this[size - 1].price))
        }
        return depths
    }

    private fun setupChart(resetHighlight: Boolean) {
        chart.axisLeft.isEnabled = false
        chart.axisRight.isEnabled = true
        chart.axisRight.setStartAtZero(true)
        // No horizontal offsets, so lines reach both edges; the vertical padding applies top and
        // bottom.
        chart.setViewPortOffsets(0f, chartVerticalPadding, 0f, chartVerticalPadding)


        chart.xAxis.apply {
            setDrawLabels(true)
            setDrawGridLines(false)
            setDrawAxisLine(false)
            // true forces exactly this many labels, evenly spaced.
            setLabelCount(3, true)
            setGridColor(requireContext().color(R.color.border))
            textColor = requireContext().color(R.color.textPrimary_50)
            position = XAxis.XAxisPosition.BOTTOM
            setCenterAxisLabels(false)
            setAvoidFirstLastClipping(true)
            // Before hasKilosOrMegas has run, the flags are null and are read as false.
            valueFormatter = IAxisValueFormatter { value, _ ->
                Formatter.volumeChart(
                        value = value,
                        baseTicker = null,
                        hasKilos = hasXKilos ?: false,
                        hasMega = hasXMegas ?: false)
            }
        }

        chart.axisRight.apply {
            setGridColor(requireContext().color(R.color.border))
            textColor = requireContext().color(R.color.textPrimary_50)
            setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART)
            setDrawLabels(true)
            setDrawGridLines(true)
            setDrawAxisLine(false)
            setLabelCount(6, true)
            setDrawTopYLabelEntry(true)
            setCenterAxisLabels(true)
            valueFormatter = IAxisValueFormatter { value, _ ->
                Formatter.volumeChart(
                        value = value,
                        baseTicker = null,
                        hasKilos = hasYKilos ?: false,
                        hasMega = hasYMegas ?: false)
            }
        }

        chart.apply {
            legend.isEnabled = false
            description.isEnabled = false
            setNoDataText("")
            setScaleEnabled(false)
            setDrawGridBackground(false)
            setDrawBorders(false)
            isDragDecelerationEnabled = false
            if (resetHighlight) {
                highlightValue(null)
            }
            // Scrolls to the highest price; chart.data must already be set.
            moveViewToX(chart.data.xMax)
            marker = chartMarker
        }
    }

    override fun onDestroyView() {
        // Unbinds the presenter before the view is torn down.
        presenter.unbindView()
        super.onDestroyView()
    }

    companion object {
        /**
         * Fraction of each side's first price that bounds its window; built from a double, it
         * holds the binary value nearest 0.1.
         */
        val RANGE_FACTOR = BigDecimal(0.1)
    }
}
