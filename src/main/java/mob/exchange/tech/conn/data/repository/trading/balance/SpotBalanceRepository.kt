/*
 * Spot counterpart of the derivatives repository. Snapshots come from RXCache's trading balances,
 * and the streams re-read the cache on every BalanceScheduler update.
 */
package mob.exchange.tech.conn.data.repository.trading.balance

import io.reactivex.Observable
import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.data.network.rest.dto.BalanceResponse
import mob.exchange.tech.conn.data.shedulers.BalanceScheduler

class SpotBalanceRepository : IBalanceRepository<BalanceResponse> {
    override fun getBalance(symbolId: String): BalanceResponse? {
        return RXCache.getTradingBalance(symbolId)
    }

    override fun getAllBalances(): Map<String, BalanceResponse> {
        return RXCache.getSpotBalances()
    }

    override fun getBalanceObservable(symbolId: String): Observable<BalanceResponse> {
        // Marker for a missing balance that keeps null out of the stream. It is dropped after
        // distinctUntilChanged, so a balance that reappears after an absence is emitted again.
        val filteredBalance = BalanceResponse("")
        return BalanceScheduler.subscribeToBalanceUpdate()
            .map { RXCache.getTradingBalance(symbolId) ?: filteredBalance }
            .distinctUntilChanged()
            .filter { it != filteredBalance }
            .toObservable()
    }


    /**
     * startWith supplies the current map at subscription time. Later updates emit only when the
     * map differs from the last one.
     */
    override fun getAllBalancesObservable(): Observable<Map<String, BalanceResponse>>
            = BalanceScheduler.subscribeToBalanceUpdate()
        .map { getAllBalances() }
        .toObservable()
        .startWith(getAllBalances())
        .distinctUntilChanged()
}
