/*
 * Sorts balances by currencyId in ascending natural order; compareValues puts a null id before any
 * other.
 */
package mob.exchange.tech.conn.data.cache

import kotlin.comparisons.compareValues

import mob.exchange.tech.conn.data.network.rest.dto.BalanceResponse

class BalancesByIdComparator : Comparator<BalanceResponse> {
    override fun compare(a: BalanceResponse, b: BalanceResponse) = compareValues(a.currencyId, b.currencyId)
}
