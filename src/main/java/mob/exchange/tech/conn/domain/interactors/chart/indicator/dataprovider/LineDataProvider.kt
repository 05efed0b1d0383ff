/*
 * Returns the y value of the entry at the given index in the data set held by BaseDataProvider.
 */
package mob.exchange.tech.conn.domain.interactors.chart.indicator.dataprovider

import com.github.mikephil.charting.data.Entry
import mob.exchange.tech.conn.domain.interactors.chart.indicator.dataprovider.base.BaseDataProvider

class LineDataProvider : BaseDataProvider<Entry>() {
	override fun getDataByIndex (index: Int): Float {
		return dataSet.values[index].y
	}
}
