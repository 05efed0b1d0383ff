/*
 * Value holder linking a symbol to its currencies, margin balance and leverage.
 */
package mob.exchange.tech.conn.domain.models.margin

data class MarginPair(
    val symbol: String,
    val baseCurrency: String,
    val quoteCurrency: String,
    val marginBalance: String,
    val leverage: String,
)
