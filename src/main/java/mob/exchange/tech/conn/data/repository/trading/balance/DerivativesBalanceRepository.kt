/*
 * Serves derivatives balances from RXCache, both as snapshots and as streams driven by
 * BalanceScheduler updates. The value each update carries is ignored, and the cache is re-read for
 * the current state.
 */
package mob.exchange.tech.conn.data.repository.trading.balance

import io.reactivex.Observable
import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.data.network.rest.dto.BalanceResponse
import mob.exchange.tech.conn.data.shedulers.BalanceScheduler

class DerivativesBalanceRepository : IBalanceRepository<BalanceResponse> {

    override fun getBalance(symbolId: String): BalanceResponse? {
        return RXCache.getDerivativesBalance(symbolId)
    }

    override fun getAllBalances(): Map<String, BalanceResponse> = RXCache.derivativesBalances

    override fun getBalanceObservable(symbolId: String): Observable<BalanceResponse> {
        // Marker for a missing balance, so the mapped stream never carries null. It is filtered
        // out only after distinctUntilChanged, so a balance that goes absent and then returns with
        // the same value is emitted again.
        val filteredBalance = BalanceResponse("")
        return BalanceScheduler.subscribeToBalanceUpdate()
            .map { RXCache.getDerivativesBalance(symbolId) ?: filteredBalance }
            .distinctUntilChanged()
            .filter { it != filteredBalance }
            .toObservable()
    }


    /**
     * Emits the current snapshot at once, then one per update, dropping any map equal to the
     * previous one.
     */
    override fun getAllBalancesObservable(): Observable<Map<String, BalanceResponse>>
            = BalanceScheduler.subscribeToBalanceUpdate()
            .map { getAllBalances() }
            .toObservable()
            .startWith(getAllBalances())
            .distinctUntilChanged()
}
