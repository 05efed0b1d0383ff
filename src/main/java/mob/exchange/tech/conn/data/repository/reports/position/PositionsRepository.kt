/*
 * Serves position data from two account providers, one for margin and one for futures, and sends
 * position commands through TradingSubscriptionManager. Each call first sends a socket request
 * with a fresh id, then returns the matching provider's stream. For calls that take a symbol,
 * Formatter.isPerp decides which provider is used: perpetual symbols go to futures, all others to
 * margin.
 */
package mob.exchange.tech.conn.data.repository.reports.position

import io.reactivex.Observable
import java.util.UUID
import mob.exchange.tech.conn.data.cache.trading.account.AccountProvider
import mob.exchange.tech.conn.data.network.sockets.datasource.trading.TradingSubscriptionManager
import mob.exchange.tech.conn.data.network.sockets.dto.response.margin.Account
import mob.exchange.tech.conn.domain.models.common.base_result.BaseSocketResult
import mob.exchange.tech.conn.ui.fragments.reports.filter.FilterData
import mob.exchange.tech.conn.utils.Formatter

class PositionsRepository(
    private val marginAccountProvider: AccountProvider,
    private val futuresAccountProvider: AccountProvider
) : IPositionsRepository {

    override fun subscribeToPositions(type: FilterData.Trades): Observable<BaseSocketResult<Map<String, Account>>> {

        // Keeps the first 24 characters of the 36-character UUID string as the request id.
        val requestId = UUID.randomUUID().toString().substring(0, 24)
        TradingSubscriptionManager.subscribeToAccounts(requestId)

        // Any kind other than MARGIN, including SPOT and UNKNOWN, reads futures accounts.
        return if (type == FilterData.Trades.MARGIN)
            marginAccountProvider.getAccountsObservable()
        else
            futuresAccountProvider.getAccountsObservable()
    }

    override fun subscribeToPosition(symbolId: String): Observable<Account> {
        // Flattens the latest map of accounts into single accounts, a null map giving none, and
        // keeps only those whose symbol equals symbolId.
        return subscribeToPositions(if (Formatter.isPerp(symbolId)) FilterData.Trades.FUTURES else FilterData.Trades.MARGIN)
            .switchMap { Observable.fromIterable(it.value?.values?.toList() ?: listOf()) }
            .filter { it.symbol == symbolId }
    }

    override fun closePosition(symbolId: String): Observable<BaseSocketResult<Account>> {
        val requestId = UUID.randomUUID().toString().substring(0, 24)

        return if (Formatter.isPerp(symbolId)) {
            TradingSubscriptionManager.closeFuturesPosition(symbolId = symbolId, id = requestId)

            // Only the close result whose responseId equals this request id is passed on, so
            // results for other close requests are ignored.
            futuresAccountProvider.getResultForPositionClosing().filter { it.responseId == requestId }

        } else {
            TradingSubscriptionManager.closeMarginPosition(symbolId = symbolId, id = requestId)

            marginAccountProvider.getResultForPositionClosing().filter { it.responseId == requestId }
        }
    }
}
