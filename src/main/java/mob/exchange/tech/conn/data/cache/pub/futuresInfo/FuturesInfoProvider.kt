/*
 * Read access to futures info per symbol: a stream of updates and the last cached value, or null
 * if none.
 */
package mob.exchange.tech.conn.data.cache.pub.futuresInfo

import io.reactivex.Observable
import mob.exchange.tech.conn.data.network.rest.dto.FuturesInfoResponse

interface FuturesInfoProvider {
    fun subscribeToFuturesInfo(symbol: String): Observable<FuturesInfoResponse>
    fun getInfo(symbol: String): FuturesInfoResponse?
}
