/*
 * Copies a bottom volume indicator's length into a new top indicator; every other field takes its
 * default.
 */
package mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models

fun IndicatorBottomVolume.toTopMA(): IndicatorTopMA = IndicatorTopMA(
    length = this.length
)
