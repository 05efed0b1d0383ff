/*
 * Serves margin and futures account streams by delegating to two injected AccountProvider
 * instances. It also narrows the RXCache symbol maps to entries with marginTrading set. Building
 * an instance starts an account subscription on TradingSubscriptionManager, so each new instance
 * subscribes again.
 */
package mob.exchange.tech.conn.data.repository.currency.select_margin

import io.reactivex.Observable
import java.util.UUID
import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.data.cache.trading.account.AccountProvider
import mob.exchange.tech.conn.data.network.rest.dto.SymbolResponse
import mob.exchange.tech.conn.data.network.sockets.datasource.trading.TradingSubscriptionManager
import mob.exchange.tech.conn.data.network.sockets.dto.response.margin.Account
import mob.exchange.tech.conn.domain.models.common.base_result.BaseSocketResult

class MarginSymbolsRepository(
    private val marginAccountProvider: AccountProvider,
    private val futuresAccountProvider: AccountProvider
) : IMarginSymbolsRepository {

    init {
        // Passes the first 24 characters of a random UUID string; that string has 36 characters,
        // so substring(0, 24) cannot go out of range.
        TradingSubscriptionManager.subscribeToAccounts(UUID.randomUUID().toString().substring(0, 24))
    }

    override fun subscribeToMarginAccounts(): Observable<BaseSocketResult<Map<String, Account>>> {
        return marginAccountProvider.getAccountsObservable()
    }

    override fun subscribeToFuturesAccounts(): Observable<BaseSocketResult<Map<String, Account>>> {
        return futuresAccountProvider.getAccountsObservable()
    }

    override fun getSymbols(): MutableMap<String, SymbolResponse> {
        // filter and toMutableMap build a new map on every call, so edits by the caller do not
        // reach RXCache.
        return RXCache.symbols.filter { it.value.marginTrading }.toMutableMap()
    }

    override fun getFuturesSymbols(): MutableMap<String, SymbolResponse> {
        return RXCache.futuresSymbols.filter { it.value.marginTrading }.toMutableMap()
    }
}
