/*
 * Contract for looking up a symbol's trading fee, either straight from a cache or as an RxJava
 * Single.
 */
package mob.exchange.tech.conn.data.repository.trading.commission

import io.reactivex.Single

import mob.exchange.tech.conn.data.network.rest.dto.FeeResponse

interface ICommissionRepository {

    fun getCachedTradingCommission(symbolId: String): FeeResponse?

    fun getTradingCommission(symbolId: String): Single<FeeResponse>
}
