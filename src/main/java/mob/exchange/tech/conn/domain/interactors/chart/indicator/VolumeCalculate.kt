/*
 * Builds one colored volume bar per candle entry, reading volume from candleArray at the position
 * given by the entry's x. The bar gets negativeColor when open is above close and positiveColor
 * otherwise, so setColors must run first or both colors stay 0. calculate rebuilds all bars,
 * addNewCandle appends a bar for the last entry, and updateLastCandle swaps the last bar. maShow
 * is only stored and compared for change detection here.
 */
package mob.exchange.tech.conn.domain.interactors.chart.indicator

import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.CandleEntry
import com.github.mikephil.charting.data.DataSet
import mob.exchange.tech.conn.data.network.sockets.dto.response.candle.Candle
import mob.exchange.tech.conn.ui.fragments.charts.charts.ColoredBarDataSet
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.IndicatorBottomVolume

open class VolumeCalculate(
	val dataSet: DataSet<CandleEntry>,
	val candleArray: ArrayList<Candle>,
	val volumes: ColoredBarDataSet
) : Calculator<IndicatorBottomVolume>
{
	var maShow = false
	private var positiveColor = 0
	private var negativeColor = 0
	
	fun setColors (positive: Int, negative: Int)
	{
		this.positiveColor = positive
		this.negativeColor = negative
	}
	
	@Synchronized
	override fun setIndicator (indicator: IndicatorBottomVolume) {
		this.maShow = indicator.maShow
	}

	@Synchronized
	override fun indicatorIsChanged (indicator: IndicatorBottomVolume): Boolean {
		return (maShow != indicator.maShow)
	}

	@Synchronized
	override fun calculate ()
	{
		reset()
		
		for (index in 0 until dataSet.values.size)
		{
			// A candle with open equal to close is colored positive.
			val color = if (dataSet.values[index].open > dataSet.values[index].close) negativeColor else positiveColor
			val value = getDataByIndex(index)
			
			// -1 marks a candle without volume data
			if (value == -1f)
				// Skipped candles get no bar, so there can be fewer bars than candles.
				continue
			
			volumes.addEntry(
				BarEntry(
					dataSet.values[index].x,
					value,
					color
				)
			)
		}
		
		volumes.notifyDataSetChanged()
	}

	@Synchronized
	override fun addNewCandle ()
	{
		// An empty data set adds nothing.
		val lastCandle = dataSet.values.lastOrNull() ?: return
		val color = if (lastCandle.open > lastCandle.close) negativeColor else positiveColor
		val value = getDataByIndex(dataSet.values.lastIndex)

		if (value == -1f)
			return

		volumes.addEntry(
			BarEntry(
				lastCandle.x,
				value,
				color
			)
		)
	}

	@Synchronized
	override fun updateLastCandle ()
	{
		volumes.removeLast()
		addNewCandle()
	}

	@Synchronized
	override fun getDataByIndex (index: Int): Float {
		// x is truncated to Int and used as the list index, so x 12.0 reads candleArray[12]. An
		// index out of range or a null volume yields -1f.
		return candleArray.getOrNull(dataSet.values[index].x.toInt())?.volumeQuote?.toFloat() ?: -1f
	}

	@Synchronized
	override fun reset () {
		volumes.clear()
	}
}
