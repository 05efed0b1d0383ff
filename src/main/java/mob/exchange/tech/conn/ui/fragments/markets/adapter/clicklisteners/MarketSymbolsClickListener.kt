/*
 * Callbacks a market row uses to report a tap on itself or its favorite button.
 */
package mob.exchange.tech.conn.ui.fragments.markets.adapter.clicklisteners

import mob.exchange.tech.conn.domain.models.MarketSymbol

interface MarketSymbolsClickListener {
    fun onSymbolClicked(symbol: MarketSymbol)
    fun onFavoriteClicked(symbol: MarketSymbol)
}
