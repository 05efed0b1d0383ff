/*
 * Common contract for spot, derivatives and margin balances keyed by symbol id, offering both
 * snapshots and update streams.
 */
package mob.exchange.tech.conn.data.repository.trading.balance

import io.reactivex.Observable

interface IBalanceRepository<T> {

    fun getBalance(symbolId: String): T?

    fun getAllBalances(): Map<String, T>

    fun getBalanceObservable(symbolId: String) : Observable<T>

    fun getAllBalancesObservable() : Observable<Map<String, T>>
}
