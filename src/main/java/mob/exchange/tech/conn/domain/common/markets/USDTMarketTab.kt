package mob.exchange.tech.conn.domain.common.markets

import mob.exchange.tech.conn.domain.models.SymbolDTO

/**
 * Tab of symbols quoted in USDT that also includes the USDT/USDC symbol
 */
object USDTMarketTab : MarketTab("USDT", quoteCurrencies = listOf("USDT")) {
    /**
     * Adds USDT/USDC even though USDT there is the base, not the quote.
     */
    override fun isTabSymbol(symbol: SymbolDTO): Boolean {
        return super.isTabSymbol(symbol) ||
            (symbol.baseCurrencyId == "USDT" && symbol.quoteCurrencyId == "USDC")
    }

}
