/*
 * Read side of the account cache: a synchronous map of accounts keyed by symbol, a stream of cache
 * updates, and one result stream per account request (subscription, getting, setting, position
 * closing).
 */
package mob.exchange.tech.conn.data.cache.trading.account

import io.reactivex.Observable
import mob.exchange.tech.conn.data.network.sockets.dto.response.margin.Account
import mob.exchange.tech.conn.domain.models.common.base_result.BaseSocketResult

interface AccountProvider {

    /**
     * Accounts keyed by symbol as held at the moment of the call.
     */
    fun getAccounts(): Map<String, Account>

    fun getAccountsObservable(): Observable<BaseSocketResult<Map<String, Account>>>

    fun getResultForSubscription(): Observable<BaseSocketResult<Boolean>>

    fun getResultForAccountGetting(): Observable<BaseSocketResult<Map<String, Account>>>

    fun getResultForAccountSetting(): Observable<BaseSocketResult<Account>>

    fun getResultForPositionClosing(): Observable<BaseSocketResult<Account>>

}
