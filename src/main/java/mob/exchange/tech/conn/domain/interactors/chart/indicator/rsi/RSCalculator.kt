/*
 * Computes the relative strength series, smoothed gain over smoothed loss, from candle closes into
 * a list that the caller supplies. setIndicator must run first to set the period and the smoothing
 * factor 1/length; until then every calculation returns early. calculate seeds both averages, then
 * walks the candles in order, each step reading the average stored by the step before. gainEMA and
 * lossEMA hold one entry per candle from index length-1 onward, so rsArray[k] belongs to candle
 * length+k.
 */
package mob.exchange.tech.conn.domain.interactors.chart.indicator.rsi

import com.github.mikephil.charting.data.CandleEntry
import com.github.mikephil.charting.data.DataSet
import mob.exchange.tech.conn.domain.interactors.chart.indicator.Calculator
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.IndicatorBottomRSI
import kotlin.math.abs

class RSCalculator(val inputDataSet: DataSet<CandleEntry>, val rsArray: ArrayList<Float>) : Calculator<IndicatorBottomRSI> {


    var length : Int = 0
    var multiplier: Float = 0f
    private var gainEMA: ArrayList<Float> = arrayListOf()
    private var lossEMA: ArrayList<Float> = arrayListOf()

    @Synchronized
    override fun setIndicator(indicator: IndicatorBottomRSI) {
        length = indicator.lengthFast
        multiplier = 1 / length.toFloat()
    }

    @Synchronized
    override fun indicatorIsChanged(indicator: IndicatorBottomRSI): Boolean = length != indicator.lengthFast

    @Synchronized
    override fun calculate() {
        if(dataIsInvalid())
            return
        // Clears rsArray and both average lists so that the seeds land at index 0, where the first
        // getRS call reads them.
        reset()
        calculateGainMA()
        calculateLossMA()
        for (i in length until inputDataSet.values.size) {
            rsArray.add(getRS(i))
        }
    }

    @Synchronized
    override fun addNewCandle() {
        if(dataIsInvalid())
            return
        // Seeds the averages when they are empty, because getRS reads the previous entry from
        // them.
        if (gainEMA.size == 0) {
            calculateGainMA()
            calculateLossMA()
        }
        rsArray.add(getRS(inputDataSet.values.lastIndex))
    }

    @Synchronized
    override fun updateLastCandle() {
        if (rsArray.isEmpty())
            return
        // Drops the last RS value and its averages so that a following addNewCandle recomputes the
        // last candle from the entry before it.
        rsArray.removeAt(rsArray.lastIndex)
        gainEMA.removeAt(gainEMA.lastIndex)
        lossEMA.removeAt(lossEMA.lastIndex)
    }

    @Synchronized
    override fun reset() {
        rsArray.clear()
        gainEMA.clear()
        lossEMA.clear()
    }

    @Synchronized
    override fun getDataByIndex(index: Int): Float {
        // A negative index reads candle 0, so the change at index 0 is zero.
        return if(index < 0) inputDataSet.values[0].close else inputDataSet.values[index].close
    }

    private fun getRS(index: Int): Float {
        val emaIndex = getEMAIndex(index)
        val preEMAIndex = emaIndex - 1
        val previewGainEMA = gainEMA[preEMAIndex]
        val previewLossEMA = lossEMA[preEMAIndex]
        val change = getChange(index)
        val gainEMA = getEMA(getGainChange(change), previewGainEMA)
        val lossEMA = getEMA(getLossChange(change), previewLossEMA)
        // Appends when this candle is new and overwrites when it recomputes an entry already
        // stored.
        if(emaIndex > this.gainEMA.lastIndex) {
            this.gainEMA.add(gainEMA)
            this.lossEMA.add(lossEMA)
        } else {
            this.gainEMA[emaIndex] = gainEMA
            this.lossEMA[emaIndex] = lossEMA
        }
        // Zero loss yields 100 instead of dividing by zero; gain 2 and loss 1 give RS 2.
        return if(lossEMA == 0f) 100f else gainEMA / lossEMA
    }

    private fun getChange(index: Int): Float = getDataByIndex(index) - getDataByIndex(index - 1)

    /**
     * Smooths with factor 1/length: with length 14, a previous average of 1.0 and a change of 2,
     * (2-1)/14+1 ≈ 1.071.
     */
    private fun getEMA(change: Float, previewEma: Float): Float = (abs(change) - previewEma) * multiplier + previewEma

    private fun calculateGainMA() {
        var gainSum = 0f
        var change = getChange(1)
        if(change > 0)
            gainSum += change
        for (i in 2 until length) {
            change = getChange(i)
            if(change > 0)
                gainSum += change
        }
        val avg = gainSum / length
        gainEMA.add(avg)
    }

    private fun calculateLossMA() {
        var lossSum = 0f
        var change = getChange(1)
        if(change < 0)
            lossSum += change
        for (i in 2 until length) {
            change = getChange(i)
            if(change < 0)
                lossSum += change
        }
        val avg = abs(lossSum) / length
        lossEMA.add(avg)
    }


    private fun getEMAIndex(candleIndex: Int): Int = candleIndex - length + 1

    private fun dataIsInvalid(): Boolean = length <= 0 || length >= inputDataSet.values.size

    private fun getGainChange(change: Float) = if(change >= 0) change else 0f

    private fun getLossChange(change: Float) = if(change < 0) -change else 0f

}
