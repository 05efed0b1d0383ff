/*
 * Computes an exponential moving average line from values a DataProvider reads out of
 * inputDataSet, seeded by the first point already in maDataSet. setProvider and setIndicator must
 * run before calculate, and maDataSet must already hold its first point; otherwise no EMA is
 * produced, and getDataByIndex yields 0 without a provider. calculate rebuilds emaDataSet in full,
 * while addNewCandle and updateLastCandle extend or redo only its last point. Every point is
 * shifted right on x by offset.
 */
package mob.exchange.tech.conn.domain.interactors.chart.indicator

import com.github.mikephil.charting.data.DataSet
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineDataSet
import mob.exchange.tech.conn.domain.interactors.chart.indicator.dataprovider.base.DataProvider
import mob.exchange.tech.conn.ui.fragments.charts.indicator.SourceType
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.IndicatorTopMA

class EMACalculator<T: Entry>(
    val inputDataSet: DataSet<T>,
    val maDataSet : LineDataSet,
    val emaDataSet: LineDataSet,
): Calculator<IndicatorTopMA> {
    private companion object {
        private const val K_MULTIPLIER = 2
    }

    private var _length: Int = 0
    val length: Int
        get() = _length

    private var _offset = 0
    val offset: Int
        get() = _offset


    private var _source: SourceType = SourceType.OPEN
    val source: SourceType
        get() = _source

    private var _multiplier: Float = 0.0f
    var multiplier : Float
        get() = _multiplier
        set(value) {
            _multiplier = value
        }

    private var provider: DataProvider<T>? = null
    fun setProvider(dataProvider: DataProvider<T>){
        provider = dataProvider
        provider?.setInputData(inputDataSet)
    }


    @Synchronized
    override fun setIndicator(indicator: IndicatorTopMA) {
        this._length = indicator.length
        this._offset = indicator.offset
        this._source = indicator.sourceType
        // The smoothing factor is 2 / (length + 1); for example, length 9 gives 0.2.
        // indicatorIsChanged compares only length for this, since the factor is derived from it.
        this._multiplier = K_MULTIPLIER.toFloat() / (length + K_MULTIPLIER-1)
        provider?.setAdditionalData(indicator)
    }

    @Synchronized
    override fun indicatorIsChanged(indicator: IndicatorTopMA): Boolean {
        return _length != indicator.length ||
                _offset != indicator.offset||
                _source != indicator.sourceType
    }

    @Synchronized
    override fun calculate(){
        if (_length <= 0 || this._length > inputDataSet.values.size) return
        this.reset()

        val firstMa = getFirstMA()
        val candle = inputDataSet.values[length-1]
        firstMa?.let {
            // The first EMA sits at the candle ending the first window and uses the first MA value
            // as its previous average.
            val firstEma = getEMA(length-1, it)
            emaDataSet.addEntry(Entry(candle.x + offset, firstEma, candle.data))
        }

        if(emaDataSet.values.isNotEmpty()) {
            for (i in length .. inputDataSet.values.lastIndex){
                val item = inputDataSet.values[i]
                // EMA point j belongs to candle j + length - 1, so index i - length is the point
                // for candle i - 1, which holds the previous average.
                val previewEma = getEMA(i, emaDataSet.values[i-length].y)
                emaDataSet.addEntry(Entry(item.x + offset, previewEma, item.data))
            }
        }
        emaDataSet.notifyDataSetChanged()
    }

    @Synchronized
    override fun addNewCandle() {
        if (_length <= 0 || this._length > inputDataSet.values.size) return
        val newCandleEntry = inputDataSet.values.lastOrNull() ?: return

        // With no EMA point yet, the first MA seeds the value; if there is no MA either, nothing
        // is added.
        val previewEma: Float? = if(emaDataSet.values.size == 0) getFirstMA()
        else emaDataSet.values.lastOrNull()?.y ?: null

        previewEma ?: return

        val newEma = getEMA(inputDataSet.values.lastIndex, previewEma)
        emaDataSet.addEntry(Entry(
            newCandleEntry.x + offset,
            newEma,
            newCandleEntry.data
        ))
    }

    @Synchronized
    override fun updateLastCandle() {
        if (_length <= 0 || this._length > inputDataSet.values.size) return
        emaDataSet.removeLast()
        addNewCandle()
    }

    @Synchronized
    override fun reset() {
        emaDataSet.clear()
    }

    @Synchronized
    override fun getDataByIndex(index: Int) : Float {
        return provider?.getDataByIndex(index)?: 0f
    }

    private fun getFirstMA() : Float? {
        val firstMA = maDataSet.values.firstOrNull() ?: return null
        return firstMA.y
    }

    /**
     * Moves the previous average toward the current value by multiplier; for example, value 15,
     * previous 10 and multiplier 0.2 give 11.
     */
    private fun getEMA(dataIndex: Int, previewEma: Float) : Float {
        val previewValue = getDataByIndex(dataIndex)
        return (previewValue - previewEma) * multiplier + previewEma
    }
}
