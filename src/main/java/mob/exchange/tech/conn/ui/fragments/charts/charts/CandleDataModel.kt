/*
 * Holds one candle's open, close, high, low, volume and date, plus a separate float value.
 */
package mob.exchange.tech.conn.ui.fragments.charts.charts

import java.util.Date

data class CandleDataModel(
    val open: Double,
    val close: Double,
    val high: Double,
    val low:  Double,
    val value: Float,
    val date: Date,
    val volume: Double,
)
