/*
 * Contract for a symbol's margin account: a one-off lookup that may return null, or a stream of
 * updates.
 */
package mob.exchange.tech.conn.data.repository.trading.margin_pair

import io.reactivex.Observable
import mob.exchange.tech.conn.data.network.sockets.dto.response.margin.Account

interface IMarginAccountRepository {

    fun getMarginAccount(symbol: String): Account?

    fun subscribeToMarginAccount(symbol: String): Observable<Account>
}
