/*
 * Holds estimated BTC and USDT balances as decimal strings.
 */
package mob.exchange.tech.conn.data.shedulers

import java.math.BigDecimal

class EstimateBalance(
    val btc: String,
    val usdt: String
) {
    override fun toString() = "$btc BTC $usdt USDT"

    /**
     * compareTo ignores scale, so "0.000" counts as zero; a non-numeric string throws
     * NumberFormatException.
     */
    fun isEmpty(): Boolean = BigDecimal(btc).compareTo(BigDecimal.ZERO) == 0
            && BigDecimal(usdt).compareTo(BigDecimal.ZERO) == 0
}
