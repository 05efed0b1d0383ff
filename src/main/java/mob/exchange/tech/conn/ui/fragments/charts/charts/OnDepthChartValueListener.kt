/*
 * Callback for a depth-chart point selected by price and volume.
 */
package mob.exchange.tech.conn.ui.fragments.charts.charts

interface OnDepthChartValueListener {
    fun onValueSelected(
        price: Double,
        volume: Double
    )
    fun onNothingSelected()
}
