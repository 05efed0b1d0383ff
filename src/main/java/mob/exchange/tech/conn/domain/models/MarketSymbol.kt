/*
 * Holds a market symbol's listing values; isFavorite and maxInitialLeverage stay mutable after
 * creation.
 */
package mob.exchange.tech.conn.domain.models

data class MarketSymbol(
    val id: String,
    val symbol: String,
    val tabBaseCurrency: String,
    val volume: String,
    val price: String,
    val priceUsd: String,
    val change24: Float,
    var isFavorite: Boolean = false,
    var maxInitialLeverage: String? = null
) {
    /**
     * No-argument constructor sets empty strings, zero change24, not favorite, and null
     * maxInitialLeverage.
     */
    constructor() : this("", "", "", "", "", "", 0f, false)
}
