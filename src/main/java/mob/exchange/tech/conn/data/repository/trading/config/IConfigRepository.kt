/*
 * Contract for trading configuration per symbol: a cache-only lookup, a single-symbol Single, and
 * a batch lookup that returns one merged map.
 */
package mob.exchange.tech.conn.data.repository.trading.config

import io.reactivex.Observable
import io.reactivex.Single

import mob.exchange.tech.conn.data.network.rest.dto.ConfigResponse

interface IConfigRepository {

    fun getCachedConfig(symbolId: String): ConfigResponse?
    fun getConfig(symbolId: String): Single<ConfigResponse>
    fun getConfigs(symbols: Set<String>): Observable<Map<String, ConfigResponse>>
}
