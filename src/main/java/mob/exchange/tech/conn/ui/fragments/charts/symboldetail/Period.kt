/*
 * Candle periods for the chart. Each label is both the period button text and the value kept in
 * preferences.
 */
package mob.exchange.tech.conn.ui.fragments.charts.symboldetail

enum class Period(val label: String) {
    ONE_MINUTE("m1"),
    THREE_MINUTES("m3"),
    FIVE_MINUTES("m5"),
    FIFTEEN_MINUTES("m15"),
    THIRTY_MINUTES("m30"),
    ONE_HOUR("H1"),
    FOUR_HOUR("H4"),
    ONE_DAY("D1"),
    ONE_WEEK("W1"),
    ONE_MONTH("M1")
}
