/*
 * Callbacks through which indicator row view holders report selection, activation and edits by
 * adapter position; IndicatorsAdapter implements them.
 */
package mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter

import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.Indicator

interface IndicatorChangeListener {
    fun topIndicatorIsSelected(position: Int, isSelected: Boolean)
    fun bottomIndicatorIsSelected(position: Int, isSelected: Boolean)
    fun activeIndicatorIsChanged(position: Int, isActive: Boolean)
    fun indicatorIsUpdated(indicator: Indicator, position: Int)
}
