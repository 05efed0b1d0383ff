/*
 * Function object that hands each received symbol map, keyed by string, to RXCache.handleSymbols.
 */
package mob.exchange.tech.conn.data.cache

import mob.exchange.tech.conn.data.network.rest.dto.SymbolResponse

internal object UpdateSymbolsHandler : (HashMap<String, SymbolResponse>) -> Unit {
    override fun invoke(pairs: HashMap<String, SymbolResponse>) {
        RXCache.handleSymbols(pairs)
    }
}
