/*
 * Holds one symbol's margin figures as text and computes the free balance and buying power once,
 * when constructed.
 */
package mob.exchange.tech.conn.domain.models.margin

import java.math.BigDecimal

import mob.exchange.tech.conn.utils.extensions.toBigDecimalOrZero

data class MarginBalance(
    val symbolId: String,
    val marginBalance: String = "0.0",
    val marginBalanceOrders: String = "0.0",
    val marginBalancePosition: String = "0.0",
    val leverage: String = "0.0",
) {

    val buyingPower: String
    val available: String

    init {
        // Free balance: total minus the parts held by orders and positions
        val balance: BigDecimal =
            marginBalance.toBigDecimalOrZero().subtract(marginBalanceOrders.toBigDecimalOrZero())
                .subtract(marginBalancePosition.toBigDecimalOrZero())

        // A negative free balance becomes "0.0". For example, 10 − 3 − 2 = 5 at leverage 2 gives
        // buying power 10. Leverage must be numeric text, because the BigDecimal constructor
        // throws otherwise.
        buyingPower = if (balance < BigDecimal.ZERO) "0.0"
        else balance.multiply(BigDecimal(leverage)).stripTrailingZeros().toPlainString()

        // Plain-string output avoids exponent form; 5.00 becomes "5".
        available = if (balance < BigDecimal.ZERO) "0.0"
        else balance.stripTrailingZeros().toPlainString()
    }

}
