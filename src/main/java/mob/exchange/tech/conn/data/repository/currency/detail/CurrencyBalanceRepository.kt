/*
 * Turns cached balance figures into string streams chosen by account kind and currency. Each
 * private builder merges Observable.just of the value read now with a map over an RXCache event.
 * That map ignores the event and re-reads the cache, so subscribers get the current figure first
 * and a fresh one after every event. Creating an instance registers an account subscription with
 * TradingSubscriptionManager.
 */
package mob.exchange.tech.conn.data.repository.currency.detail

import io.reactivex.Observable

import java.util.UUID

import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.data.network.sockets.datasource.trading.TradingSubscriptionManager
import mob.exchange.tech.conn.domain.models.margin.Account

class CurrencyBalanceRepository : ICurrencyBalanceRepository {
    /**
     * Every new instance registers its own id: the first 24 characters of a random UUID's
     * 36-character text form.
     */
    init {
        // подписываемся на отдельный id для обновления данных об аккаунтах
        TradingSubscriptionManager.subscribeToAccounts(id = UUID.randomUUID().run { toString().substring(0, 24) })
    }

    /**
     * With no else branch, this when expression must cover every Account value, so a new value
     * will not compile until it is mapped here.
     */
    override fun getBalanceUpdateObservable(type: Account, currency: String): Observable<String> =
        when (type) {
            Account.MAIN -> getMainBalanceUpdateObservable(currency)
            Account.TRADING -> getTradingBalanceUpdateObservable(currency)
            Account.DERIVATIVES -> getDerivativesBalanceUpdateObservable(currency)
            Account.ORDERS -> getOrdersBalanceUpdateObservable(currency)
            Account.SPOT_RESERVED_MARGIN -> getSpotReservedMarginUpdateObservable(currency)
            Account.FUTURES_RESERVED_MARGIN -> getFuturesReservedMarginUpdateObservable(currency)
        }

    private fun getMainBalanceUpdateObservable(currency: String): Observable<String> {
        // The value is read when the method is called, not when it is subscribed; a currency
        // missing from the cache yields "0.0".
        val currentBalance = RXCache.getBalance(currency)?.available ?: "0.0"
        return Observable.merge(
            Observable.just(currentBalance),
            RXCache.onBalanceSnapshot.toObservable().map { RXCache.getBalance(currency)?.available ?: "0.0" }
        )
    }

    private fun getTradingBalanceUpdateObservable(currency: String): Observable<String> {
        val currentBalance = RXCache.getTradingBalance(currency)?.available ?: "0.0"
        return Observable.merge(
            Observable.just(currentBalance),
            RXCache.onTradingBalanceSnapshot.toObservable().map { RXCache.getTradingBalance(currency)?.available ?: "0.0" }
        )
    }

    private fun getDerivativesBalanceUpdateObservable(currency: String): Observable<String> {
        val currentBalance = RXCache.getDerivativesBalance(currency)?.available ?: "0.0"
        return Observable.merge(
            Observable.just(currentBalance),
            RXCache.onDerivativesBalanceSnapshot.toObservable().map {
                RXCache.getDerivativesBalance(currency)?.available ?: "0.0"
            }
        )
    }

    private fun getFuturesReservedMarginUpdateObservable(currency: String): Observable<String> {
        // Futures margin is the derivatives balance's reservedMargin and refreshes on the
        // derivatives snapshot event.
        val currentMargin = RXCache.getDerivativesBalance(currency)?.reservedMargin ?: "0.0"
        return Observable.merge(
            Observable.just(currentMargin),
            RXCache.onDerivativesBalanceSnapshot.toObservable().map {
                RXCache.getDerivativesBalance(currency)?.reservedMargin ?: "0.0"
            }
        )
    }

    /**
     * getInOrdersBalance already returns a string, so there is no "0.0" fallback; the value
     * refreshes when active orders change.
     */
    private fun getOrdersBalanceUpdateObservable(currency: String): Observable<String> =
        Observable.merge(
            Observable.just(RXCache.getInOrdersBalance(currency)),
            RXCache.onActiveOrders.toObservable().map { RXCache.getInOrdersBalance(currency) }
        )

    private fun getSpotReservedMarginUpdateObservable(currency: String): Observable<String> {
        // Spot margin is the trading balance's reservedMargin and refreshes on each trading
        // balance snapshot.
        val currentMargin = RXCache.getTradingBalance(currency)?.reservedMargin ?: "0.0"
        return Observable.merge(
            Observable.just(currentMargin),
            RXCache.onTradingBalanceSnapshot.toObservable().map { RXCache.getTradingBalance(currency)?.reservedMargin ?: "0.0" }
        )
    }
}
