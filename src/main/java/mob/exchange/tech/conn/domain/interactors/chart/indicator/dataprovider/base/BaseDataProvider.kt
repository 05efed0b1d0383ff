/*
 * Base for chart data providers: it stores the input data set that subclasses read and ignores any
 * additional data.
 */
package mob.exchange.tech.conn.domain.interactors.chart.indicator.dataprovider.base

import com.github.mikephil.charting.data.DataSet
import com.github.mikephil.charting.data.Entry

abstract class BaseDataProvider<E : Entry> : DataProvider<E> {

    protected lateinit var dataSet: DataSet<E>

    override fun setInputData(dataSet: DataSet<E>) {
        this.dataSet = dataSet
    }

    override fun setAdditionalData(data: Any) {}

}
