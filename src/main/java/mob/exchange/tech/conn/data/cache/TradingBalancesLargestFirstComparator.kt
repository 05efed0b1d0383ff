package mob.exchange.tech.conn.data.cache

import kotlin.comparisons.compareValues

import mob.exchange.tech.conn.data.network.rest.dto.BalanceResponse

// Largest combined available amount (this balance plus the main balance) first
class TradingBalancesLargestFirstComparator : Comparator<BalanceResponse> {
    /**
     * Sums with the main balance of the same id; null is zero, non-numeric text throws.
     */
    override fun compare(a: BalanceResponse, b: BalanceResponse) = compareValues((b.available?.toDouble() ?: 0.0) + (RXCache.balances[b.currencyId]?.available?.toDouble()
        ?: 0.0), (a.available?.toDouble() ?: 0.0) + (RXCache.balances[a.currencyId]?.available?.toDouble() ?: 0.0))
}
