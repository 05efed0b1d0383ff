/*
 * mapNotFoundedCurrency returns its argument unchanged, so no currency is rewritten.
 */
package mob.exchange.tech.conn.domain.common

object SymbolParsingMapper {

    fun mapNotFoundedCurrency(currency: String): String = currency
}
