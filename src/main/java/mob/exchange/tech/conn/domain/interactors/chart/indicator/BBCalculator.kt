/*
 * Computes Bollinger-style bands from candle close prices in inputDataSet and writes a middle
 * moving average, an upper band and a lower band into the three line sets. setIndicator must store
 * length and mult first. calculate then rebuilds all three sets with a sliding sum, while
 * addNewCandle and updateLastCandle append or redo only the newest point. Each band point reuses
 * the x and data of the candle that ends its window.
 */
package mob.exchange.tech.conn.domain.interactors.chart.indicator

import com.github.mikephil.charting.data.CandleEntry
import com.github.mikephil.charting.data.DataSet
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineDataSet
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.IndicatorTopBB
import kotlin.math.pow
import kotlin.math.sqrt

open class BBCalculator(
    val inputDataSet : DataSet<CandleEntry>,
    val bbDataSet : Array<LineDataSet>, // 0 - ma, 1 - top, 2 - bottom
) : Calculator<IndicatorTopBB> {
    private var _length: Int = 0
    val length: Int
        get() = _length

    private var _mult: Int = 0
    val mult: Int
        get() =_mult


    @Synchronized
    override fun setIndicator(indicator: IndicatorTopBB) {
        this._length = indicator.length
        this._mult = indicator.mult
    }

    @Synchronized
    override fun indicatorIsChanged(indicator: IndicatorTopBB): Boolean {
        return _length != indicator.length || _mult != indicator.mult
    }

    @Synchronized
    override fun calculate() {
        // At least length candles are needed; otherwise the band sets are left untouched.
        if (_length <= 0 || this._length > inputDataSet.values.size) return
        this.reset()
        var sum: Double = 0.0
        val upEnd = length-1

        for(i in 0..upEnd){
            sum += this.getDataByIndex(i)
        }
        var ma = sum / length

        var std = getStandardDeviation(upEnd, ma)
        var item = inputDataSet.values[upEnd]
        addBB(item, ma, std)

        // The sum slides by one candle per step: the close leaving the window is subtracted and
        // the entering one added, so the sum is never rebuilt from scratch.
        for (i in length ..inputDataSet.values.lastIndex) {
            val previewIndex = i - length
            sum -= getDataByIndex(previewIndex)
            sum += getDataByIndex(i)
            ma = sum/length
            std = getStandardDeviation(i, ma)
            item = inputDataSet.values[i]
            addBB(item, ma, std)
        }
        bbDataSet.forEach { it.notifyDataSetChanged() }
    }

    @Synchronized
    override fun addNewCandle(){
        if (length <= 0 || length > inputDataSet.values.size) return

        val newCandle = inputDataSet.values.last()
        var sum: Double = 0.0
        // Sums the last length closes, so the new point matches what calculate gives for that
        // candle.
        for(i in inputDataSet.values.size - length until inputDataSet.values.size){
            val data = getDataByIndex(i)
            sum += data
        }
        val ma = sum / length
        val std = getStandardDeviation(inputDataSet.values.lastIndex, ma)
        addBB(newCandle, ma, std)
    }

    @Synchronized
    override fun updateLastCandle(){
        bbDataSet.forEach {
            it.removeLast()
        }
        addNewCandle()
    }

    @Synchronized
    override fun reset() {
        bbDataSet.forEach {
            it.clear()
        }
    }

    @Synchronized
    override fun getDataByIndex(index: Int) : Float {
        val candle = inputDataSet.values[index] as CandleEntry
        return  candle.close
    }

    /**
     * Uses the population deviation over the window ending at index, dividing by length. For
     * example, closes 1, 2, 3 with ma 2 give sqrt(2/3) ≈ 0.816, and mult 2 then puts the bands
     * near 3.63 and 0.37. It returns 0 when the window would start before index 0 or index is past
     * the data.
     */
    private fun getStandardDeviation(index: Int, ma: Double): Double {
        var sum = 0.0
        val candleIsValid = index >= length-1 && index < inputDataSet.values.size
        if (!candleIsValid) return 0.0
        for(i in index-length+1..index){
            val data = getDataByIndex(i)
            sum += (data - ma).pow(2)
        }
        return sqrt(sum / length)
    }

    private fun addBB(candle: CandleEntry, ma: Double, std: Double){
        bbDataSet[0].addEntry(Entry(candle.x, ma.toFloat(), candle.data))
        bbDataSet[1].addEntry(Entry(candle.x, (ma + mult * std).toFloat(), candle.data))
        bbDataSet[2].addEntry(Entry(candle.x, (ma - mult * std).toFloat(), candle.data))
    }

    private fun updateBB(index: Int, candle: CandleEntry, ma: Double, std: Double){
        bbDataSet[0].values[index] = Entry(candle.x, ma.toFloat(), candle.data)
        bbDataSet[1].values[index] = Entry(candle.x, (ma + mult * std).toFloat(), candle.data)
        bbDataSet[2].values[index] = Entry(candle.x, (ma - mult * std).toFloat(), candle.data)
    }

}
