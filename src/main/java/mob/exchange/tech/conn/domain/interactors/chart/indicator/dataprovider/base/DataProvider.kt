/*
 * Contract for feeding in a chart data set and optional extra data, then reading one float per
 * index.
 */
package mob.exchange.tech.conn.domain.interactors.chart.indicator.dataprovider.base

import com.github.mikephil.charting.data.DataSet
import com.github.mikephil.charting.data.Entry

interface DataProvider<E : Entry> {

    fun setInputData(dataSet: DataSet<E>)

    fun setAdditionalData(data: Any)
    fun getDataByIndex(index: Int): Float

}
