/*
 * Lists the charts the bottom panel can show.
 */
package mob.exchange.tech.conn.ui.fragments.charts.charts

enum class BottomChart {
    /**
     * ChartSettings parcels the choice by ordinal, so changing this order breaks restored
     * settings.
     */
    VOLUME, MACD, RSI
}
