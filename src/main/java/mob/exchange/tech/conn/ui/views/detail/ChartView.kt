/*
 * Declares what a chart screen must handle: set up the chart, redraw it from chart data, and show
 * errors.
 */
package mob.exchange.tech.conn.ui.views.detail

import mob.exchange.tech.conn.data.network.sockets.dto.response.candle.ChartData
import mob.exchange.tech.conn.ui.views.BaseView

interface ChartView: BaseView {
    fun initChart()
    fun updateChart(data: List<ChartData>)
    fun showError(msg: String)
}
