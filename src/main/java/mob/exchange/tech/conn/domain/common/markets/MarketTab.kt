/*
 * Decides whether a trading symbol belongs to a market tab by matching the symbol's base or quote
 * currency against the tab's lists, comparing currency ids or names.
 */
package mob.exchange.tech.conn.domain.common.markets

import mob.exchange.tech.conn.domain.models.SymbolDTO

/**
 * quoteCurrencies defaults to baseCurrencies, so a tab given one list matches that currency on
 * either side of a symbol.
 */
open class MarketTab (
    val visibleName: String,
    val baseCurrencies: List<String> = emptyList(),
    val quoteCurrencies: List<String> = baseCurrencies,
    private val currencyIdIsTarget: Boolean = true
) {

    /**
     * Checks the base list before the quote list and returns on the first match.
     */
    open fun isTabSymbol(symbol: SymbolDTO): Boolean {
        baseCurrencies.forEach {
            if (isTabBaseSymbol(symbol, it)) {
                return true
            }
        }
        quoteCurrencies.forEach {
            if (isTabQuoteSymbol(symbol, it)) {
                return true
            }
        }
        return false
    }

    private fun isTabBaseSymbol(symbol: SymbolDTO, baseSymbol: String): Boolean {
        return if (currencyIdIsTarget) symbol.baseCurrencyId == baseSymbol
        else symbol.baseCurrencyName == baseSymbol
    }

    private fun isTabQuoteSymbol(symbol: SymbolDTO, quoteSymbol: String): Boolean {
        return if (currencyIdIsTarget) symbol.quoteCurrencyId == quoteSymbol
        else symbol.quoteCurrencyName == quoteSymbol
    }
}
