/*
 * Answers symbol lookups directly from the shared RXCache and returns whatever it gives, null
 * included.
 */
package mob.exchange.tech.conn.data.repository.symbol

import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.data.network.rest.dto.SymbolResponse

class SymbolRepository : ISymbolRepository {

    override fun getSymbol(symbol: String): SymbolResponse?  = RXCache.getSymbol(symbol)
}
