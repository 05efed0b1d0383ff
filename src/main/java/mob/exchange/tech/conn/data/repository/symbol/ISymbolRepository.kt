/*
 * Declares lookup of a symbol's details by its identifier, with a nullable result.
 */
package mob.exchange.tech.conn.data.repository.symbol

import mob.exchange.tech.conn.data.network.rest.dto.SymbolResponse

interface ISymbolRepository {
    fun getSymbol(symbol: String) : SymbolResponse?
}
