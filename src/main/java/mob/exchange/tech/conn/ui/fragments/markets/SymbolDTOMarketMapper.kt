/*
 * Adapts the home-screen symbol mapper for market tabs by labelling a symbol with its base
 * currency plus a quote suffix. For example, base BTC and quote USD give the pair ("BTC", " /
 * USD").
 */
package mob.exchange.tech.conn.ui.fragments.markets

import kotlin.Pair
import mob.exchange.tech.conn.domain.models.SymbolDTO
import mob.exchange.tech.conn.mappers.SymbolDTOHomeMapper

class SymbolDTOMarketMapper(private val baseSymbols: List<String>) : SymbolDTOHomeMapper() {

    override fun getSymbolAndTabBase(symbolDto: SymbolDTO): Pair<String, String> {
        val baseCurrencyName = symbolDto.baseCurrencyName
        val quoteCurrencyName = symbolDto.quoteCurrencyName
        return baseCurrencyName to " / $quoteCurrencyName"
    }
}
