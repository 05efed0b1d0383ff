/*
 * Returns the bar height (y) of the BarEntry at the given index in the data set held by
 * BaseDataProvider.
 */
package mob.exchange.tech.conn.domain.interactors.chart.indicator.dataprovider

import com.github.mikephil.charting.data.BarEntry
import mob.exchange.tech.conn.domain.interactors.chart.indicator.dataprovider.base.BaseDataProvider

class VolumeDataProvider : BaseDataProvider<BarEntry>()
{
	override fun getDataByIndex (index: Int): Float
	{
		return dataSet.values[index].y
	}
}
