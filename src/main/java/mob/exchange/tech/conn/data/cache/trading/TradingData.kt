/*
 * Process-wide registry that wires trading socket streams into separate caches per market. It
 * holds two account holders, three order holders and one fee holder, and hands them out only
 * through provider interfaces. linkWithWebSocket feeds each holder its streams from a
 * TradingMessageDispatcher, and restore calls restore on every account and order holder but not on
 * the fee holder.
 */
package mob.exchange.tech.conn.data.cache.trading

import mob.exchange.tech.conn.data.cache.trading.account.AccountDataHolder
import mob.exchange.tech.conn.data.cache.trading.account.AccountProvider
import mob.exchange.tech.conn.data.cache.trading.fee.FeeDataHolder
import mob.exchange.tech.conn.data.cache.trading.fee.FeeProvider
import mob.exchange.tech.conn.data.cache.trading.order.OrderDataHolder
import mob.exchange.tech.conn.data.cache.trading.order.OrderProvider
import mob.exchange.tech.wss.dispatcher.TradingMessageDispatcher

/**
 * Being an object, each holder exists once per process, so every caller of a getter shares the
 * same cached state.
 */
object TradingData {

    /**
     * Spot trading has no account holder here; only margin and futures accounts are cached.
     */
    private val marginAccountDataHolder = AccountDataHolder()
    private val futuresAccountDataHolder = AccountDataHolder()
    private val marginOrderDataHolder = OrderDataHolder()
    private val spotOrderDataHolder = OrderDataHolder()
    private val futuresOrderDataHolder = OrderDataHolder()
    private val feeDataHolder = FeeDataHolder()

    /**
     * Each getter returns the very instance that linkWithWebSocket feeds, so a provider fetched
     * before linking is the one that later holds the data.
     */
    fun getMarginAccountsData(): AccountProvider = marginAccountDataHolder

    fun getFuturesAccountsData(): AccountProvider = futuresAccountDataHolder

    fun getMarginOrdersData(): OrderProvider = marginOrderDataHolder

    fun getSpotOrdersData(): OrderProvider = spotOrderDataHolder

    fun getFuturesOrdersData(): OrderProvider = futuresOrderDataHolder

    fun getFeeData(): FeeProvider = feeDataHolder

    /**
     * Each holder method takes the stream of one dispatcher notification or response type; the
     * margin and futures holders get the same kinds of stream, each from its own market.
     */
    fun linkWithWebSocket(dispatcher: TradingMessageDispatcher) {
        // subscriptions
        dispatcher.getResponseMarginSubscribe()
        dispatcher.getResponseSpotSubscribe()

        // accounts
        marginAccountDataHolder.handleSnapshot(dispatcher.getNotificationMarginSnapshotAccounts())
        // Accounts take six streams: snapshot and report notifications plus the subscribe, get,
        // set and close-position responses.
        marginAccountDataHolder.handleReport(dispatcher.getNotificationMarginReportAccount())
        marginAccountDataHolder.handleSubscriptionResult(dispatcher.getResponseMarginSubscribe())
        marginAccountDataHolder.handleAccountGetting(dispatcher.getResponseMarginGetAccounts())
        marginAccountDataHolder.handleAccountSetting(dispatcher.getResponseMarginSetAccounts())
        marginAccountDataHolder.handlePositionClosing(dispatcher.getResponseMarginClosePosition())

        futuresAccountDataHolder.handleSnapshot(dispatcher.getNotificationFuturesSnapshotAccounts())
        futuresAccountDataHolder.handleReport(dispatcher.getNotificationFuturesReportAccount())
        futuresAccountDataHolder.handleSubscriptionResult(dispatcher.getResponseFuturesSubscribe())
        futuresAccountDataHolder.handleAccountGetting(dispatcher.getResponseFuturesGetAccounts())
        futuresAccountDataHolder.handleAccountSetting(dispatcher.getResponseFuturesSetAccounts())
        futuresAccountDataHolder.handlePositionClosing(dispatcher.getResponseFuturesClosePosition())

        // orders
        marginOrderDataHolder.handleSnapshot(dispatcher.getNotificationMarginSnapshotOrders())
        // Orders take snapshot and report notifications plus the get, create, cancel and change
        // responses; spot, margin and futures are linked the same way.
        marginOrderDataHolder.handleReport(dispatcher.getNotificationMarginReportOrder())
        marginOrderDataHolder.handleOrderGetting(dispatcher.getResponseMarginGetOrders())
        marginOrderDataHolder.handleOrderCreation(dispatcher.getResponseMarginCreateOrder())
        marginOrderDataHolder.handleOrderCancellation(dispatcher.getResponseMarginCancelOrder())
        marginOrderDataHolder.handleOrderChanging(dispatcher.getResponseMarginChangeOrders())

        spotOrderDataHolder.handleSnapshot(dispatcher.getNotificationSpotSnapshotOrders())
        spotOrderDataHolder.handleReport(dispatcher.getNotificationSpotReportOrder())
        spotOrderDataHolder.handleOrderGetting(dispatcher.getResponseSpotGetOrders())
        spotOrderDataHolder.handleOrderCreation(dispatcher.getResponseSpotCreateOrder())
        spotOrderDataHolder.handleOrderCancellation(dispatcher.getResponseSpotCancelOrder())
        spotOrderDataHolder.handleOrderChanging(dispatcher.getResponseSpotChangeOrders())

        futuresOrderDataHolder.handleSnapshot(dispatcher.getNotificationFuturesSnapshotOrders())
        futuresOrderDataHolder.handleReport(dispatcher.getNotificationFuturesReportOrder())
        futuresOrderDataHolder.handleOrderGetting(dispatcher.getResponseFuturesGetOrders())
        futuresOrderDataHolder.handleOrderCreation(dispatcher.getResponseFuturesCreateOrder())
        futuresOrderDataHolder.handleOrderCancellation(dispatcher.getResponseFuturesCancelOrder())
        futuresOrderDataHolder.handleOrderChanging(dispatcher.getResponseFuturesChangeOrders())

        // fee
        feeDataHolder.handleSpotFees(dispatcher.getResponseSpotFees())
        // Fees come from spot and futures responses only, and both feed the single fee holder.
        feeDataHolder.handleFuturesFees(dispatcher.getResponseFuturesFees())
    }

    /**
     * Only the five account and order holders are restored; the fee holder keeps whatever it
     * already holds.
     */
    fun restore() {
        marginAccountDataHolder.restore()
        futuresAccountDataHolder.restore()
        marginOrderDataHolder.restore()
        spotOrderDataHolder.restore()
        futuresOrderDataHolder.restore()
    }
}
