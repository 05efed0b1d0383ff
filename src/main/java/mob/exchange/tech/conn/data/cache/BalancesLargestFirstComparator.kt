package mob.exchange.tech.conn.data.cache

import kotlin.comparisons.compareValues

import mob.exchange.tech.conn.data.network.rest.dto.BalanceResponse

// Largest combined available amount (this balance plus the spot balance) first
class BalancesLargestFirstComparator : Comparator<BalanceResponse> {
    /**
     * Reversed arguments give descending order, so 2.0 + 1.0 = 3.0 sorts before 2.5 + 0. A
     * non-numeric available throws.
     */
    override fun compare(a: BalanceResponse, b: BalanceResponse) = compareValues((b.available?.toDouble() ?: 0.0) + (RXCache.spotBalances[b.currencyId]?.available?.toDouble() ?: 0.0), (a.available?.toDouble() ?: 0.0) + (RXCache.spotBalances[a.currencyId]?.available?.toDouble() ?: 0.0))
}
