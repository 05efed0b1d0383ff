/*
 * Sorts balances in the order their currencyId appears in RXCache.symbolTabs, with absent ids
 * last; with tabs [A, B], A comes first, then B, then the rest.
 */
package mob.exchange.tech.conn.data.cache

import kotlin.comparisons.compareValues

import mob.exchange.tech.conn.data.network.rest.dto.BalanceResponse

class AllBalancesTabOrderComparator : Comparator<BalanceResponse> {
    override fun compare(a: BalanceResponse, b: BalanceResponse) = compareValues(RXCache.symbolTabs.reversed().indexOf(b.currencyId), RXCache.symbolTabs.reversed().indexOf(a.currencyId))
}
