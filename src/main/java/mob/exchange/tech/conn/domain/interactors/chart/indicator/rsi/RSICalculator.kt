/*
 * Turns the relative strength series into RSI line entries placed at each candle's x with that
 * candle's data. It shares rsArray with the RSCalculator it owns, which fills the list while this
 * class reads it, so each call delegates first and reads second. Entries start at candle index
 * length, matching rsArray[i - length].
 */
package mob.exchange.tech.conn.domain.interactors.chart.indicator.rsi

import com.github.mikephil.charting.data.CandleEntry
import com.github.mikephil.charting.data.DataSet
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineDataSet
import mob.exchange.tech.conn.domain.interactors.chart.indicator.Calculator
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.IndicatorBottomRSI

class RSICalculator(val inputDataSet: DataSet<CandleEntry>, val rsiDataSet: LineDataSet) : Calculator<IndicatorBottomRSI> {

    var length: Int = 0
    val rsArray: ArrayList<Float> = arrayListOf()
    val rsCalculator: RSCalculator = RSCalculator(inputDataSet, rsArray)


    @Synchronized
    override fun setIndicator(indicator: IndicatorBottomRSI) {
        length = indicator.lengthFast
        rsCalculator.setIndicator(indicator)
    }

    @Synchronized
    override fun indicatorIsChanged(indicator: IndicatorBottomRSI): Boolean = length != indicator.lengthFast

    @Synchronized
    override fun calculate() {
        if (isInvalidData())
            return
        reset()
        // Recomputes the full RS series, which clears the calculator's own lists first.
        rsCalculator.calculate()
        for (i in length until inputDataSet.values.size) {
            val candleEntry = inputDataSet.values[i]
            rsiDataSet.addEntry(Entry(candleEntry.x, getRSI(rsArray[getRSIndex(i)]), candleEntry.data))
        }
        // Notifies once after the bulk add; the single-entry paths do not call this.
        rsiDataSet.notifyDataSetChanged()
    }

    @Synchronized
    override fun addNewCandle() {
        if (isInvalidData())
            return
        rsCalculator.addNewCandle()
        val candleEntry = inputDataSet.values.last()
        val i = inputDataSet.values.lastIndex
        rsiDataSet.addEntry(Entry(candleEntry.x, getRSI(rsArray[getRSIndex(i)]), candleEntry.data))
    }

    @Synchronized
    override fun updateLastCandle() {
        // Removes the stale entry and RS value before addNewCandle rebuilds both for the current
        // last candle.
        rsiDataSet.removeLast()
        rsCalculator.updateLastCandle()
        addNewCandle()
    }

    @Synchronized
    override fun reset() {
        rsiDataSet.clear()
    }

    @Synchronized
    override fun getDataByIndex(index: Int): Float {
        return if(index < 0) inputDataSet.values[0].close else inputDataSet.values[index].close
    }



    private fun getRSIndex(index: Int) = index - length

    private fun isInvalidData(): Boolean = length <= 0 || length >= inputDataSet.values.size

    private fun getRSI(rs: Float): Float {
        val value = 100 / (1 + rs)
        // RSI = 100 - 100/(1+RS): RS 2 gives 100 - 33.33 = 66.67, and RS 100 gives about 99.01.
        return 100 - value
    }

}
