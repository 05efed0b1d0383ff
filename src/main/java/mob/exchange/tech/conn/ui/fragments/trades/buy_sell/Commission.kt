/*
 * Percentage and fee text for one taker or maker fee.
 */
package mob.exchange.tech.conn.ui.fragments.trades.buy_sell

data class Commission(
    val percent: String = "",
    val commission: String = "",
)
