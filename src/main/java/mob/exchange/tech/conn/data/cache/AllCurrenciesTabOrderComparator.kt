/*
 * Sorts currencies in the order their id appears in RXCache.symbolTabs, with absent ids last; with
 * tabs [A, B], A comes first, then B, then the rest.
 */
package mob.exchange.tech.conn.data.cache

import kotlin.comparisons.compareValues

import mob.exchange.tech.conn.data.network.rest.dto.CurrencyResponse

class AllCurrenciesTabOrderComparator : Comparator<CurrencyResponse> {
    override fun compare(a: CurrencyResponse, b: CurrencyResponse) = compareValues(RXCache.symbolTabs.reversed().indexOf(b.id), RXCache.symbolTabs.reversed().indexOf(a.id))
}
