/*
 * Holds RSI and MACD values for the bottom chart, each null unless supplied.
 */
package mob.exchange.tech.conn.ui.fragments.charts.charts

data class BottomBarDataModel(
    val RSI: Float? = null,
    val MACD: Float? = null,
    val MACDSignal: Float? = null,
    val MACDBar: Float? = null,
)
