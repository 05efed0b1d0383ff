/*
 * A title-only indicator row whose top/bottom placement stays null.
 */
package mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models

class IndicatorHeader(
    title: String
) : Indicator(title)
