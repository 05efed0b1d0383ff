/*
 * Supplies one float per candle entry, chosen by the source taken from an IndicatorTopMA.
 * setInputData must run before getDataByIndex, otherwise the lateinit dataSet access throws.
 */
package mob.exchange.tech.conn.domain.interactors.chart.indicator.dataprovider

import com.github.mikephil.charting.data.CandleEntry
import com.github.mikephil.charting.data.DataSet
import mob.exchange.tech.conn.domain.interactors.chart.indicator.dataprovider.base.DataProvider
import mob.exchange.tech.conn.ui.fragments.charts.indicator.SourceType
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.IndicatorTopMA

class CandleSourceDataProvider : DataProvider<CandleEntry>
{
	private lateinit var dataSet: DataSet<CandleEntry>
	var source = SourceType.OPEN

	override fun setAdditionalData(data: Any) {
		// Any data that is not an IndicatorTopMA resets the source to OPEN.
		this.source = (data as? IndicatorTopMA)?.sourceType ?: SourceType.OPEN
	}

	override fun setInputData(dataSet: DataSet<CandleEntry>) {
		this.dataSet = dataSet
	}

	override fun getDataByIndex (index: Int): Float {
		return when (source)
		{
			SourceType.OPEN -> dataSet.values[index].open
			SourceType.CLOSE -> dataSet.values[index].close
			SourceType.LOW -> dataSet.values[index].low
			SourceType.HIGH -> dataSet.values[index].high
			
			// For a candle with high 10, low 6 and close 8, HL2 gives 8 and HLC3 gives (10+6+8)/3
			// = 8.
			SourceType.HL2 -> (dataSet.values[index].high + dataSet.values[index].low) / 2f
			
			SourceType.HLC3 -> (dataSet.values[index].high + dataSet.values[index].low + dataSet.values[index].close) / 3f
			
			// With open 4, high 10, low 6 and close 8, this gives 28/4 = 7.
			SourceType.OHLC4 -> (dataSet.values[index].open + dataSet.values[index].high + dataSet.values[index].low + dataSet.values[index].close) / 4f
		}
	}
}
