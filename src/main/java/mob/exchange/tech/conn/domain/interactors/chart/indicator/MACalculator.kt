/*
 * Computes a simple moving average over the input entries and writes it into a line data set,
 * shifting each point's x by offset. The per-entry value comes from the attached provider;
 * setProvider binds the provider to the input set, and setIndicator copies length, offset and
 * source and passes the indicator on to the provider. calculate rebuilds the whole line, while
 * addNewCandle and updateLastCandle append or replace only the newest point. Every computing
 * method is synchronized on the instance.
 */
package mob.exchange.tech.conn.domain.interactors.chart.indicator

import com.github.mikephil.charting.data.DataSet
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineDataSet
import mob.exchange.tech.conn.domain.interactors.chart.indicator.dataprovider.base.DataProvider
import mob.exchange.tech.conn.ui.fragments.charts.indicator.SourceType
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.IndicatorTopMA

class MACalculator<E: Entry> (
	val inputDataSet: DataSet<E>,
	val maDataSet: LineDataSet
) : Calculator<IndicatorTopMA>
{
	protected var length = 0
	protected var offset = 0
	protected var source = SourceType.OPEN

	private var provider: DataProvider<E>? = null
	
	fun setProvider (dataProvider: DataProvider<E>)
	{
		this.provider = dataProvider
		this.provider?.setInputData(inputDataSet)
	}
	
	@Synchronized
	override fun setIndicator (indicator: IndicatorTopMA)
	{
		this.length = indicator.length
		this.offset = indicator.offset
		this.source = indicator.sourceType
		provider?.setAdditionalData(indicator)
	}
	
	@Synchronized
	override fun indicatorIsChanged (indicator: IndicatorTopMA): Boolean
	{
		return (this.length != indicator.length || this.offset != indicator.offset || this.source != indicator.sourceType)
	}
	
	@Synchronized
	override fun calculate ()
	{
		// The method returns when the window is empty or longer than the data, and it does so
		// before reset. For example, length 20 with 15 entries leaves the old line in place.
		if (length <= 0 || length > inputDataSet.values.size)
			return
		
		reset()
		
		var summary = 0f
		
		// The first window sums indices 0 to length-1, and its average sits at the x of that
		// window's last entry. So the line begins length-1 entries in.
		for (index in 0 until length)
		{
			summary += getDataByIndex(index)
		}
		
		val startEntry = inputDataSet.values[length - 1]
		// With offset 2, the average of entries 0 to 4 (ending at x 4) is drawn at x 6.
		val entry = Entry(startEntry.x + offset, summary / length, startEntry.data)
		
		maDataSet.addEntry (entry)
		
		// Slide the window: drop the oldest value, add the newest one
		for (index in length until inputDataSet.values.size)
		{
			val openEntry = inputDataSet.values[index]
			// With length 3 at index 3, this drops the value at 0 and adds the value at 3, leaving
			// the sum of 1 to 3.
			summary -= getDataByIndex(index - length)
			summary += getDataByIndex(index)

			val newEntry = Entry (openEntry.x + offset, summary / length, openEntry.data)
			
			maDataSet.addEntry (newEntry)
		}
		
		maDataSet.notifyDataSetChanged()
	}
	
	@Synchronized
	override fun addNewCandle ()
	{
		if (length <= 0 || length > inputDataSet.values.size)
			return
		
		val newEntry = inputDataSet.values.last()
		var summary = 0f
		
		// The last window is summed again from scratch, because no running sum is kept between
		// calls.
		for (index in (inputDataSet.values.size - length) until inputDataSet.values.size)
		{
			summary += getDataByIndex(index)
		}
		
		maDataSet.addEntry(Entry(newEntry.x + offset, summary / length, newEntry.data))
	}
	
	@Synchronized
	override fun updateLastCandle ()
	{
		if (length <= 0 || length > inputDataSet.values.size)
			return
		
		// This drops the newest average and rebuilds it from the current last window.
		maDataSet.removeLast()
		addNewCandle()
	}
	
	@Synchronized
	override fun reset () {
		maDataSet.clear()
	}
	
	@Synchronized
	override fun getDataByIndex (index: Int): Float {
		// Without a provider every value is 0f, so every average is 0.
		return provider?.getDataByIndex(index) ?: 0f
	}
}
