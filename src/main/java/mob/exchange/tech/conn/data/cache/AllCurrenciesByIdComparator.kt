/*
 * Sorts currencies by id in ascending natural order; compareValues puts a null id before any
 * other.
 */
package mob.exchange.tech.conn.data.cache

import kotlin.comparisons.compareValues

import mob.exchange.tech.conn.data.network.rest.dto.CurrencyResponse

class AllCurrenciesByIdComparator : Comparator<CurrencyResponse> {
    override fun compare(a: CurrencyResponse, b: CurrencyResponse) = compareValues(a.id, b.id)
}
