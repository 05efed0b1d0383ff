/*
 * Gives margin accounts keyed by symbol from an AccountProvider cache. Building an instance asks
 * TradingSubscriptionManager to subscribe to accounts. Lookups then read the provider's current
 * map, and streams filter its emissions down to one symbol.
 */
package mob.exchange.tech.conn.data.repository.trading.margin_pair

import io.reactivex.Observable
import java.util.UUID
import mob.exchange.tech.conn.data.cache.trading.account.AccountProvider
import mob.exchange.tech.conn.data.network.sockets.datasource.trading.TradingSubscriptionManager
import mob.exchange.tech.conn.data.network.sockets.dto.response.margin.Account

class MarginAccountRepository(
    private val accountProvider: AccountProvider
) : IMarginAccountRepository {

    init {
        // Each construction calls this again with a fresh id, the first 24 characters of a random
        // UUID string.
        TradingSubscriptionManager.subscribeToAccounts(UUID.randomUUID().toString().substring(0, 24))
    }

    override fun getMarginAccount(symbol: String): Account? =
        accountProvider.getAccounts()[symbol]

    /**
     * Each emission is split into single accounts, and one with no value adds nothing. The stream
     * starts with the cached account, or an empty Account for the symbol.
     */
    override fun subscribeToMarginAccount(symbol: String): Observable<Account> =
        accountProvider.getAccountsObservable()
            .flatMap { result ->
                val accounts = result.value?.values ?: emptyList()
                Observable.fromIterable(accounts)
            }
            .filter { account ->
                account.symbol == symbol
            }
            .startWith(
                getMarginAccount(symbol) ?: Account(symbol = symbol)
            )
}
