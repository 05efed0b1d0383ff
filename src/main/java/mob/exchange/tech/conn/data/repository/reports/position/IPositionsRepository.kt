/*
 * Contract for streaming margin or futures positions as socket results keyed by string, following
 * one symbol's account, and closing a position by symbol.
 */
package mob.exchange.tech.conn.data.repository.reports.position

import io.reactivex.Observable
import mob.exchange.tech.conn.data.network.sockets.dto.response.margin.Account
import mob.exchange.tech.conn.domain.models.common.base_result.BaseSocketResult
import mob.exchange.tech.conn.ui.fragments.reports.filter.FilterData

interface IPositionsRepository {

    /**
     * Defaults to margin when no kind is given.
     */
    fun subscribeToPositions(type: FilterData.Trades = FilterData.Trades.MARGIN): Observable<BaseSocketResult<Map<String, Account>>>

    fun subscribeToPosition(symbolId: String): Observable<Account>

    fun closePosition(symbolId: String): Observable<BaseSocketResult<Account>>
}
