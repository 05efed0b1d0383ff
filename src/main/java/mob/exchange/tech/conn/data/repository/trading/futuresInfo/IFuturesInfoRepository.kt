/*
 * Contract for streaming futures info responses for a symbol id.
 */
package mob.exchange.tech.conn.data.repository.trading.futuresInfo

import io.reactivex.Observable
import mob.exchange.tech.conn.data.network.rest.dto.FuturesInfoResponse

interface IFuturesInfoRepository {

    fun subscribeToFuturesInfo(symbolId: String): Observable<FuturesInfoResponse>
}
