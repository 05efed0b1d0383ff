/*
 * Computes MACD from a candle series into three chart data sets: the MACD line (fast EMA minus
 * slow EMA), its signal line (an EMA of the MACD line) and a histogram of MACD minus signal,
 * colored by sign. Each of the three EMAs comes from a pair of inner calculators. An MA calculator
 * averages a seed window of the first length points, and an EMA calculator seeded by that average
 * runs over the whole series. setIndicator must run first, because it sets the lengths, the index
 * offsets that align each derived series with candle indices, and the seed windows. calculate
 * rebuilds everything, while addNewCandle and updateLastCandle extend or rewrite only the tail;
 * changePeriod and every Calculator override are synchronized on the instance.
 */
package mob.exchange.tech.conn.domain.interactors.chart.indicator

import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.CandleEntry
import com.github.mikephil.charting.data.DataSet
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineDataSet

import mob.exchange.tech.conn.domain.interactors.chart.indicator.dataprovider.CandleSourceDataProvider
import mob.exchange.tech.conn.domain.interactors.chart.indicator.dataprovider.LineDataProvider
import mob.exchange.tech.conn.ui.fragments.charts.charts.ColoredBarDataSet
import mob.exchange.tech.conn.ui.fragments.charts.indicator.SourceType
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.IndicatorBottomMACD
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.IndicatorTopMA

/**
 * This class only reads inputDataSet directly; macdDataSet, macdSignalDataSet and macdHistogram
 * are outputs that reset clears and calculate refills.
 */
class MACDCalculator(
    val inputDataSet: DataSet<CandleEntry>,
    val macdDataSet: LineDataSet,
    val macdSignalDataSet: LineDataSet,
    val macdHistogram: ColoredBarDataSet,
) : Calculator<IndicatorBottomMACD> {

    /**
     * Stays OPEN until setIndicator replaces it; it is then passed to all six inner calculators.
     */
    var sourceType: SourceType = SourceType.OPEN

    /**
     * Holds the output of the slow seed average. slowEMACalculator receives it next to the full
     * candle set, so the slow MA must be calculated before the slow EMA.
     */
    val slowMADataSet = LineDataSet(ArrayList(), "")
    private val slowEMADataSet = LineDataSet(ArrayList(), "")
    /**
     * Empty copy of the input that holds only the seed window: the first lengthSlow candles,
     * filled by setIndicator and addNewCandle.
     */
    private val slowMAInputDataSet = inputDataSet.copy().also {
        it.values = ArrayList()
    }
    private val slowMACalculator = MACalculator(slowMAInputDataSet, slowMADataSet).apply {
        setProvider(CandleSourceDataProvider())
    }
    private val slowEMACalculator = EMACalculator(inputDataSet, slowMADataSet, slowEMADataSet).apply {
        setProvider(CandleSourceDataProvider())
    }

    val fastMADataSet = LineDataSet(ArrayList(), "")
    private val fastEMADataSet = LineDataSet(ArrayList(), "")
    /**
     * Seed window for the fast side, holding the first lengthFast candles.
     */
    private val fastMAInputDataSet = inputDataSet.copy().also {
        it.values = ArrayList()
    }
    private val fastMACalculator = MACalculator(fastMAInputDataSet, fastMADataSet).apply {
        setProvider(CandleSourceDataProvider())
    }
    private val fastEMACalculator = EMACalculator(inputDataSet, fastMADataSet, fastEMADataSet).apply {
        setProvider(CandleSourceDataProvider())
    }

    /**
     * Seed window for the signal line, holding the first lengthSignal MACD points. Because they
     * are line entries rather than candles, the signal calculators use LineDataProvider.
     */
    private val signalMAInputDataSet = macdDataSet.copy().also {
        it.values = ArrayList()
    }
    val signalMADataSet = LineDataSet(ArrayList(), "")
    private val signalMACalculator = MACalculator(signalMAInputDataSet, signalMADataSet).apply {
        setProvider(LineDataProvider())
    }
    /**
     * Its output is macdSignalDataSet itself, so the signal line is written straight into the
     * caller's set.
     */
    private val signalEMACalculator = EMACalculator(macdDataSet, signalMADataSet, macdSignalDataSet).apply {
        setProvider(LineDataProvider())
    }

    /**
     * All lengths are zero until setIndicator runs.
     */
    var lengthFast = 0
    var lengthSlow = 0
    var lengthSignal = 0

    private var macdIndexOffset = 0
    private var histogramIndexOffset = 0
    private var signalIndexOffset = 0

    private var positiveColor: Int = 0
    private var negativeColor: Int = 0

    fun setColors(
        positive: Int,
        negative: Int
    ) {
        this.positiveColor = positive
        this.negativeColor = negative
    }

    /**
     * Empties the three seed windows. setIndicator refills them, and addNewCandle grows them while
     * the counts stay within each length.
     */
    @Synchronized
    fun changePeriod() {
        fastMAInputDataSet.clear()
        slowMAInputDataSet.clear()
        signalMAInputDataSet.clear()
    }

    @Synchronized
    override fun setIndicator(indicator: IndicatorBottomMACD) {
        lengthFast = indicator.lengthFast
        lengthSlow = indicator.lengthSlow
        lengthSignal = indicator.lengthSignal
        sourceType = indicator.sourceType
        // Fast EMA entry 0 belongs to candle lengthFast-1 and slow entry 0 to candle lengthSlow-1,
        // so the first MACD point sits at candle max-1. With 12/26/9, candle 25 maps to MACD index
        // 25-26+1 = 0.
        macdIndexOffset = lengthFast.coerceAtLeast(lengthSlow)
        // The first signal value comes from MACD index lengthSignal-1. With 12/26/9 that is candle
        // 25+8 = 33 = 26+9-2, so signal index = candle-33. Histogram bars exist only where a
        // signal does, so they share this offset.
        signalIndexOffset = macdIndexOffset + lengthSignal - 2
        histogramIndexOffset = signalIndexOffset
        slowMACalculator.setIndicator(IndicatorTopMA(title = "", titleFull = "", length = lengthSlow, sourceType = sourceType))
        slowEMACalculator.setIndicator(IndicatorTopMA(title = "", titleFull = "", length = lengthSlow, sourceType = sourceType))
        fastMACalculator.setIndicator(IndicatorTopMA(title = "", titleFull = "", length = lengthFast, sourceType = sourceType))
        fastEMACalculator.setIndicator(IndicatorTopMA(title = "", titleFull = "", length = lengthFast, sourceType = sourceType))
        signalMACalculator.setIndicator(IndicatorTopMA(title = "", titleFull = "", length = lengthSignal, sourceType = sourceType))
        signalEMACalculator.setIndicator(IndicatorTopMA(title = "", titleFull = "", length = lengthSignal, sourceType = sourceType))
        // A seed window is filled only when enough points exist; otherwise it is left as it was.
        if (inputDataSet.values.size >= lengthFast) {
            fastMAInputDataSet.values = ArrayList(inputDataSet.values.subList(0, lengthFast))
        }
        if (inputDataSet.values.size >= lengthSlow) {
            slowMAInputDataSet.values = ArrayList(inputDataSet.values.subList(0, lengthSlow))
        }
        if (macdDataSet.values.size >= lengthSignal) {
            signalMAInputDataSet.values = ArrayList(macdDataSet.values.subList(0, lengthSignal))
        }
        fastMAInputDataSet.notifyDataSetChanged()
        slowMAInputDataSet.notifyDataSetChanged()
        signalMAInputDataSet.notifyDataSetChanged()
    }

    @Synchronized
    override fun indicatorIsChanged(indicator: IndicatorBottomMACD): Boolean {
        // Only the four settings are compared; colors are not part of the check.
        return lengthFast != indicator.lengthFast || lengthSlow != indicator.lengthSlow || sourceType != indicator.sourceType || lengthSignal != indicator.lengthSignal
    }

    @Synchronized
    override fun calculate() {
        // With no candles the existing output is kept.
        if (inputDataSet.values.size == 0) {
            return
        }
        // Outputs are cleared first, so the loops below append without duplicating points.
        this.reset()
        slowMACalculator.calculate()
        slowEMACalculator.calculate()
        fastMACalculator.calculate()
        fastEMACalculator.calculate()
        for (i in 0 until inputDataSet.values.size) {
            val entry = inputDataSet.values[i]
            // Candles before both EMAs have started are skipped, so MACD has no gaps and its index
            // equals candle - macdIndexOffset + 1.
            val fast = getFastByIndex(i) ?: continue
            val slow = getSlowByIndex(i) ?: continue
            macdDataSet.addEntry(Entry(entry.x, fast - slow, entry.data))
        }
        // MACD was just rebuilt, so the signal seed is taken again from its first lengthSignal
        // points. With fewer points, the seed is left unchanged.
        if (macdDataSet.values.size >= lengthSignal) signalMAInputDataSet.values = ArrayList(macdDataSet.values.subList(0, lengthSignal))
        signalMACalculator.calculate()
        signalEMACalculator.calculate()
        for (i in 0 until inputDataSet.values.size) {
            val entry = inputDataSet.values[i]
            val macd = getMACDByIndex(i) ?: continue
            val signal = getSignalByIndex(i) ?: continue
            val histogram = macd - signal
            // A histogram of exactly zero gets negativeColor.
            val color = if (histogram > 0) positiveColor else negativeColor
            this.macdHistogram.addEntry(BarEntry(entry.x, histogram, color))
        }
        macdDataSet.notifyDataSetChanged()
        macdSignalDataSet.notifyDataSetChanged()
        macdHistogram.notifyDataSetChanged()
    }

    @Synchronized
    override fun addNewCandle() {
        if (inputDataSet.values.size == 0) {
            return
        }
        if (inputDataSet.values.size <= lengthSlow) {
            slowMAInputDataSet.values.add(inputDataSet.values.last())
            slowMACalculator.addNewCandle()
        }
        if (inputDataSet.values.size <= lengthFast) {
            fastMAInputDataSet.values.add(inputDataSet.values.last())
            fastMACalculator.addNewCandle()
        }
        slowEMACalculator.addNewCandle()
        fastEMACalculator.addNewCandle()
        inputDataSet.values.lastOrNull()?.let { entry ->
            val fast = getFastByIndex(inputDataSet.values.lastIndex) ?: return@let
            val slow = getSlowByIndex(inputDataSet.values.lastIndex) ?: return@let
            macdDataSet.addEntry(Entry(entry.x, fast - slow, entry.data))
        }
        // Without any MACD point there is nothing for the signal to consume.
        if (macdDataSet.values.size == 0) {
            return
        }
        if (macdDataSet.values.size <= lengthSignal) {
            signalMAInputDataSet.values.add(macdDataSet.values.last())
            signalMACalculator.addNewCandle()
        }
        signalEMACalculator.addNewCandle()
        // Pairs the newest MACD value with the newest signal value. Either can be null, so no bar
        // is added until the signal has started.
        inputDataSet.values.lastOrNull()?.let { entry ->
            val macd = macdDataSet.values?.lastOrNull()?.y ?: return@let
            val signal = macdSignalDataSet.values?.lastOrNull()?.y ?: return@let
            val histogram = macd - signal
            val color = if (histogram > 0) positiveColor else negativeColor
            this.macdHistogram.addEntry(BarEntry(entry.x, histogram, color))
        }
    }

    @Synchronized
    override fun updateLastCandle() {
        val lastCandleIndex = inputDataSet.values.lastIndex
        val candle = inputDataSet.values[lastCandleIndex]
        // An index below the window size means this candle is inside the seed window, so the
        // window's copy is replaced too.
        if (lastCandleIndex < fastMAInputDataSet.values.size) {
            fastMAInputDataSet.values[lastCandleIndex] = candle
        }
        if (lastCandleIndex < slowMAInputDataSet.values.size) {
            slowMAInputDataSet.values[lastCandleIndex] = candle
        }
        slowMACalculator.updateLastCandle()
        slowEMACalculator.updateLastCandle()
        fastMACalculator.updateLastCandle()
        fastEMACalculator.updateLastCandle()
        // Same index mapping as getMACDByIndex
        val macdIndex = lastCandleIndex - macdIndexOffset + 1
        val fast = getFastByIndex(lastCandleIndex)
        val slow = getSlowByIndex(lastCandleIndex)
        // Both values are non-null only when lastCandleIndex >= max(lengthFast, lengthSlow) - 1,
        // which keeps macdIndex at zero or above.
        if (fast != null && slow != null) {
            macdDataSet.values[macdIndex] = Entry(candle.x, fast - slow, candle.data)
        }
        // The signal's seed holds the first lengthSignal MACD points; a changed one is copied there.
        if (macdIndex >= 0 && macdIndex < signalMAInputDataSet.values.size) {
            signalMAInputDataSet.values[macdIndex] = macdDataSet.values[macdIndex]
        }
        signalMACalculator.updateLastCandle()
        signalEMACalculator.updateLastCandle()
        // The early returns below ensure this index is used only when a signal exists for this
        // candle, which keeps it at zero or above.
        val histogramIndex = lastCandleIndex - histogramIndexOffset
        val macd = getMACDByIndex(lastCandleIndex) ?: return
        val signal = getSignalByIndex(lastCandleIndex) ?: return
        val histogram = macd - signal
        val color = if (histogram > 0) positiveColor else negativeColor
        // Replaces the existing bar rather than adding one.
        this.macdHistogram.values[histogramIndex] = BarEntry(candle.x, histogram, color)
    }

    @Synchronized
    override fun reset() {
        slowMACalculator.reset()
        slowEMACalculator.reset()
        fastMACalculator.reset()
        fastEMACalculator.reset()
        signalMACalculator.reset()
        signalEMACalculator.reset()
        macdDataSet.clear()
        macdSignalDataSet.clear()
        macdHistogram.clear()
    }

    @Synchronized
    override fun getDataByIndex(index: Int): Float {
        return 0F
    }

    private fun getFastByIndex(candleIndex: Int): Float? {
        // Returns null for candles before lengthFast-1 or past the EMA's end, and callers skip
        // those candles.
        return fastEMADataSet.values.getOrNull(candleIndex - lengthFast + 1)?.y
    }

    private fun getSlowByIndex(candleIndex: Int): Float? {
        // Slow EMA entry 0 belongs to candle lengthSlow-1.
        return slowEMADataSet.values.getOrNull(candleIndex - lengthSlow + 1)?.y
    }

    private fun getMACDByIndex(candleIndex: Int): Float? {
        // With 12/26/9, candle 30 reads MACD index 30-26+1 = 5.
        return macdDataSet.values.getOrNull(candleIndex - macdIndexOffset + 1)?.y
    }

    private fun getSignalByIndex(candleIndex: Int): Float? {
        // No +1 here because the offset already folds it in. With 12/26/9, candle 33 reads signal
        // index 0.
        return macdSignalDataSet.values.getOrNull(candleIndex - signalIndexOffset)?.y
    }

}
