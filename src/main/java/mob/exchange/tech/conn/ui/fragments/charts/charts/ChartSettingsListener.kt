/*
 * Callbacks for chart settings: receiving the indicator set, a changed top or bottom indicator,
 * and switching between candle and line charts.
 */
package mob.exchange.tech.conn.ui.fragments.charts.charts

import mob.exchange.tech.conn.ui.fragments.charts.indicator.Indicators
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.Indicator

interface ChartSettingsListener {
    fun setIndicators(indicators: Indicators)
    fun topIndicatorIsChanged(topIndicator: Indicator)
    fun bottomIndicatorIsChanged(bottomIndicator: Indicator)

    fun candlesChartSelected()
    fun lineChartSelected()
}
