/*
 * Gives futures info for one symbol as an Observable by passing the symbol to a futures info
 * provider; the repository keeps no other state.
 */
package mob.exchange.tech.conn.data.repository.trading.futuresInfo

import io.reactivex.Observable
import mob.exchange.tech.conn.data.cache.pub.PublicData
import mob.exchange.tech.conn.data.cache.pub.futuresInfo.FuturesInfoProvider
import mob.exchange.tech.conn.data.network.rest.dto.FuturesInfoResponse

class FuturesInfoRepository : IFuturesInfoRepository {

    /**
     * Read once from PublicData when the repository is built.
     */
    private val futuresInfoProvider: FuturesInfoProvider = PublicData.futuresInfoProvider

    override fun subscribeToFuturesInfo(symbolId: String): Observable<FuturesInfoResponse> =
        futuresInfoProvider.subscribeToFuturesInfo(symbol = symbolId)
}
