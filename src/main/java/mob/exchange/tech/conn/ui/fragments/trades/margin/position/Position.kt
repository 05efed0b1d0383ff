/*
 * Plain holder of a margin position's currencies, prices, PnL figures, margin and leverage, with
 * no behaviour.
 */
package mob.exchange.tech.conn.ui.fragments.trades.margin.position

class Position(
    val baseCurrency: String,
    val quoteCurrency: String,
    val change: Double,
    val changePercent: Double,
    val enterPrice: Double,
    val liqPrice: Double,
    val pnl: Double,
    val urlPnl: Double,
    val pnlPercent: Double,
    val margin: Double,
    val leverage: Int
)
