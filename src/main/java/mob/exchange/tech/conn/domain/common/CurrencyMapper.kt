/*
 * Maps USD to USDT and CVCOIN to CVN; every other code passes through unchanged.
 */
package mob.exchange.tech.conn.domain.common

object CurrencyMapper {

    fun map(currency: String): String =
        when (currency) {
            "USD" -> "USDT"
            "CVCOIN" -> "CVN"
            else -> currency
        }
}
