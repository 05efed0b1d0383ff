/*
 * Declares the data source for the margin and futures account streams, each wrapped in a socket
 * result. It also declares the lookups of symbol maps keyed by string.
 */
package mob.exchange.tech.conn.data.repository.currency.select_margin

import io.reactivex.Observable
import mob.exchange.tech.conn.data.network.rest.dto.SymbolResponse
import mob.exchange.tech.conn.data.network.sockets.dto.response.margin.Account
import mob.exchange.tech.conn.domain.models.common.base_result.BaseSocketResult

interface IMarginSymbolsRepository {
    fun subscribeToMarginAccounts(): Observable<BaseSocketResult<Map<String, Account>>>
    fun subscribeToFuturesAccounts(): Observable<BaseSocketResult<Map<String, Account>>>
    fun getSymbols(): MutableMap<String, SymbolResponse>
    fun getFuturesSymbols(): MutableMap<String, SymbolResponse>
}
