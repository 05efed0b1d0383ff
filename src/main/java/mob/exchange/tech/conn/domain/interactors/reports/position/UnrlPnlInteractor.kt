/*
 * Computes the unrealized profit and loss of a margin position, charging the larger of the taker
 * and maker fees on the closing price, and returns it together with its percentage of the balance.
 * If the quantity or entry price fails to parse, it returns a pair of zeros.
 */
package mob.exchange.tech.conn.domain.interactors.reports.position

import java.math.BigDecimal
import java.math.RoundingMode

import mob.exchange.tech.conn.data.network.sockets.dto.response.margin.MarginPosition

class UnrlPnlInteractor {
    private val emptyUnrlPnl: Pair<BigDecimal, BigDecimal> = Pair(BigDecimal.ZERO, BigDecimal.ZERO)

    fun getUnrlPnl(position: MarginPosition, balance: String, ask: Double, bid: Double, takerFee: String, makerFee: String): Pair<BigDecimal, BigDecimal> {
        val fee = maxOf(BigDecimal(takerFee), BigDecimal(makerFee))
        val quantity = position.quantity.toBigDecimalOrNull() ?: return emptyUnrlPnl
        val priceEntry = position.priceEntry.toBigDecimalOrNull() ?: return emptyUnrlPnl
        // For quantity 2, bid 105, fee 0.001 and entry 100, this gives 2 × (104.895 − 100) = 9.79.
        val unrlPnl = (if (quantity > BigDecimal.ZERO)
                quantity.multiply(BigDecimal(bid.toString()).multiply(BigDecimal.ONE.subtract(fee)).subtract(priceEntry))
            else
                quantity.multiply(BigDecimal(ask.toString()).multiply(BigDecimal.ONE.add(fee)).subtract(priceEntry)))
            .setScale(6, RoundingMode.HALF_UP)
        // The division keeps scale 6. For PnL 12.5 and balance 1000, this gives 0.012500 × 100,
        // which rounds to 1.25.
        val unrlPnlPercent = unrlPnl.divide(BigDecimal(balance), RoundingMode.HALF_EVEN).multiply(BigDecimal("100"))
            .setScale(2, RoundingMode.HALF_UP)
        return Pair(unrlPnl.stripTrailingZeros(), unrlPnlPercent)
    }

}
