/*
 * Callback through which a list reports the tapped market symbol.
 */
package mob.exchange.tech.conn.ui.fragments.markets

import mob.exchange.tech.conn.domain.models.MarketSymbol

interface SymbolClickListener {
    fun onSymbolClicked(symbol: MarketSymbol)
}
