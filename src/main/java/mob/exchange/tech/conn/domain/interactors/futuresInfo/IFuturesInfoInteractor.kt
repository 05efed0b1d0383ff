/*
 * Contract for a per-symbol futures info feed: set the symbol and listener, then subscribe; an
 * update may carry a null response.
 */
package mob.exchange.tech.conn.domain.interactors.futuresInfo

import mob.exchange.tech.conn.data.network.rest.dto.FuturesInfoResponse

interface IFuturesInfoInteractor {
    fun setSymbolId(symbolId: String)
    fun setListener(listener: Listener?)
    fun subscribe()
    fun unsubscribe()

    interface Listener {
        fun onFuturesInfoUpdate(futuresInfo: FuturesInfoResponse?)
    }
}
