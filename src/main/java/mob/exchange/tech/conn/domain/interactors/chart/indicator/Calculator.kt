/*
 * Common contract for chart indicator calculators: set parameters, detect changes, rebuild fully,
 * reset, or append or redo the newest point.
 */
package mob.exchange.tech.conn.domain.interactors.chart.indicator

import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.Indicator

interface Calculator<T: Indicator> {

    fun setIndicator(indicator: T)

    fun indicatorIsChanged(indicator: T) : Boolean

    fun calculate()

    fun addNewCandle()

    fun updateLastCandle()

    fun reset()

    fun getDataByIndex(index: Int) : Float

}
