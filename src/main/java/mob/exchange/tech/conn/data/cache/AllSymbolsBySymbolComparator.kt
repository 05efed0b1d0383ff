/*
 * Sorts SymbolDTO items by symbol in ascending natural order, with a null symbol first.
 */
package mob.exchange.tech.conn.data.cache

import kotlin.comparisons.compareValues

import mob.exchange.tech.conn.domain.models.SymbolDTO

class AllSymbolsBySymbolComparator : Comparator<SymbolDTO> {
    override fun compare(a: SymbolDTO, b: SymbolDTO) = compareValues(a.symbol, b.symbol)
}
