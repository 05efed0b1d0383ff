/*
 * Adapts margin accounts from AccountProvider into MarginBalance values keyed by symbol.
 * Constructing an instance starts an account subscription through TradingSubscriptionManager.
 * After that, the provider's stream delivers results whose error, if present, is passed to
 * ErrorWrapper before any value is used.
 */
package mob.exchange.tech.conn.data.repository.trading.balance

import io.reactivex.Observable
import java.util.UUID
import mob.exchange.tech.conn.data.cache.trading.account.AccountProvider
import mob.exchange.tech.conn.data.network.sockets.datasource.trading.TradingSubscriptionManager
import mob.exchange.tech.conn.data.network.sockets.dto.response.margin.Account
import mob.exchange.tech.conn.domain.models.margin.MarginBalance
import mob.exchange.tech.conn.utils.ErrorWrapper

class MarginBalanceRepository(
    private val accountProvider: AccountProvider
) : IBalanceRepository<MarginBalance> {

    init {
        // The subscription id is the first 24 characters of a random UUID string, so each instance
        // subscribes with a fresh id.
        TradingSubscriptionManager.subscribeToAccounts(
            UUID.randomUUID()
                .toString()
                .substring(0, 24)
        )
    }

    override fun getBalance(symbolId: String): MarginBalance? {
        return accountProvider.getAccounts()[symbolId]?.toMarginBalance()
    }

    override fun getAllBalances(): Map<String, MarginBalance> {
        return accountProvider.getAccounts().mapValues { it.value.toMarginBalance() }
    }

    override fun getBalanceObservable(symbolId: String): Observable<MarginBalance> {
        return accountProvider.getAccountsObservable()
            .map { baseSocketResult ->
                baseSocketResult.error?.let { ErrorWrapper.onError(it.throwable) }
                // A result without a value becomes an empty map, which emits nothing downstream.
                baseSocketResult.value ?: emptyMap()
            }
            .flatMap { accounts -> Observable.fromIterable(accounts.values) }
            .filter { account -> account.symbol == symbolId }
            .map { it.toMarginBalance() }
    }

    override fun getAllBalancesObservable(): Observable<Map<String, MarginBalance>> {
        return accountProvider.getAccountsObservable()
            .filter {
                it.error?.let { ErrorWrapper.onError(it.throwable) }
                it.value != null
            }
            .map { it.value!!.mapValues { account -> account.value.toMarginBalance() } }
    }

    /**
     * The position field is filled from marginBalanceRequired.
     */
    private fun Account.toMarginBalance(): MarginBalance = MarginBalance(
        symbolId = symbol,
        marginBalance = marginBalance,
        marginBalanceOrders = marginBalanceOrders,
        marginBalancePosition = marginBalanceRequired,
        leverage = leverage
    )

}
