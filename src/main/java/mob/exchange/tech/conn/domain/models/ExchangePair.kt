/*
 * Holds a trading pair's display values, with the change percent kept both as text and as a
 * Double.
 */
package mob.exchange.tech.conn.domain.models

data class ExchangePair(
    val pairSymbol: String,
    val pairSymbolName: String,
    val price: String,
    val volumeBtc: String,
    val changePercentString: String,
    val changePercentDouble: Double
)
