package mob.exchange.tech.conn.data.cache.trading

import mob.exchange.tech.conn.data.cache.trading.account.AccountDataHolder
import mob.exchange.tech.conn.data.cache.trading.account.AccountProvider
import mob.exchange.tech.conn.data.cache.trading.fee.FeeDataHolder
import mob.exchange.tech.conn.data.cache.trading.fee.FeeProvider
import mob.exchange.tech.conn.data.cache.trading.order.OrderDataHolder
import mob.exchange.tech.conn.data.cache.trading.order.OrderProvider
import mob.exchange.tech.wss.dispatcher.TradingMessageDispatcher

/**
 * Process-wide singleton holding one holder per market; a single dispatcher should be linked to
 * it.
 */
object TradingData {

    /**
     * Margin and futures use the same holder types but separate instances, so their accounts and
     * orders stay apart.
     */
    private val marginAccountDataHolder = AccountDataHolder()
    private val futuresAccountDataHolder = AccountDataHolder()
    private val marginOrderDataHolder = OrderDataHolder()
    private val spotOrderDataHolder = OrderDataHolder()
    private val futuresOrderDataHolder = OrderDataHolder()
    /**
     * One fee holder takes both spot and futures fee responses.
     */
    private val feeDataHolder = FeeDataHolder()

    /**
     * Getters return only provider interfaces, so callers can read data but cannot attach new
     * message sources.
     */
    fun getMarginAccountsData(): AccountProvider = marginAccountDataHolder

    fun getFuturesAccountsData(): AccountProvider = futuresAccountDataHolder

    fun getMarginOrdersData(): OrderProvider = marginOrderDataHolder

    fun getSpotOrdersData(): OrderProvider = spotOrderDataHolder

    fun getFuturesOrdersData(): OrderProvider = futuresOrderDataHolder

    fun getFeeData(): FeeProvider = feeDataHolder

    /**
     * Every holder's handlers are attached here; calling it twice attaches each source again.
     */
    fun linkWithWebSocket(dispatcher: TradingMessageDispatcher) {
        // subscriptions
        dispatcher.responseMarginSubscribe
        dispatcher.responseSpotSubscribe

        // accounts
        marginAccountDataHolder.handleSnapshot(dispatcher.notificationMarginSnapshotAccounts)
        marginAccountDataHolder.handleReport(dispatcher.notificationMarginReportAccount)
        // Both margin account and margin order data share the margin subscription channel, but
        // only the account holder takes its result.
        marginAccountDataHolder.handleSubscriptionResult(dispatcher.responseMarginSubscribe)
        marginAccountDataHolder.handleAccountGetting(dispatcher.responseMarginGetAccounts)
        marginAccountDataHolder.handleAccountSetting(dispatcher.responseMarginSetAccounts)
        marginAccountDataHolder.handlePositionClosing(dispatcher.responseMarginClosePosition)

        futuresAccountDataHolder.handleSnapshot(dispatcher.notificationFuturesSnapshotAccounts)
        futuresAccountDataHolder.handleReport(dispatcher.notificationFuturesReportAccount)
        futuresAccountDataHolder.handleSubscriptionResult(dispatcher.responseFuturesSubscribe)
        futuresAccountDataHolder.handleAccountGetting(dispatcher.responseFuturesGetAccounts)
        futuresAccountDataHolder.handleAccountSetting(dispatcher.responseFuturesSetAccounts)
        futuresAccountDataHolder.handlePositionClosing(dispatcher.responseFuturesClosePosition)

        // orders
        marginOrderDataHolder.handleSnapshot(dispatcher.notificationMarginSnapshotOrders)
        // Reports arrive as separate messages from snapshots; both are handled by the same holder
        // for one market.
        marginOrderDataHolder.handleReport(dispatcher.notificationMarginReportOrder)
        marginOrderDataHolder.handleOrderGetting(dispatcher.responseMarginGetOrders)
        marginOrderDataHolder.handleOrderCreation(dispatcher.responseMarginCreateOrder)
        marginOrderDataHolder.handleOrderCancellation(dispatcher.responseMarginCancelOrder)
        marginOrderDataHolder.handleOrderChanging(dispatcher.responseMarginChangeOrders)

        // Spot has orders and fees but no account holder.
        spotOrderDataHolder.handleSnapshot(dispatcher.notificationSpotSnapshotOrders)
        spotOrderDataHolder.handleReport(dispatcher.notificationSpotReportOrder)
        spotOrderDataHolder.handleOrderGetting(dispatcher.responseSpotGetOrders)
        spotOrderDataHolder.handleOrderCreation(dispatcher.responseSpotCreateOrder)
        spotOrderDataHolder.handleOrderCancellation(dispatcher.responseSpotCancelOrder)
        spotOrderDataHolder.handleOrderChanging(dispatcher.responseSpotChangeOrders)

        futuresOrderDataHolder.handleSnapshot(dispatcher.notificationFuturesSnapshotOrders)
        futuresOrderDataHolder.handleReport(dispatcher.notificationFuturesReportOrder)
        futuresOrderDataHolder.handleOrderGetting(dispatcher.responseFuturesGetOrders)
        futuresOrderDataHolder.handleOrderCreation(dispatcher.responseFuturesCreateOrder)
        futuresOrderDataHolder.handleOrderCancellation(dispatcher.responseFuturesCancelOrder)
        futuresOrderDataHolder.handleOrderChanging(dispatcher.responseFuturesChangeOrders)

        // fee
        feeDataHolder.handleSpotFees(dispatcher.responseSpotFees)
        // Spot and futures fees go to separate handlers on the same holder.
        feeDataHolder.handleFuturesFees(dispatcher.responseFuturesFees)
    }

    /**
     * Restores account and order holders for every market; the fee holder has no restore step
     * here.
     */
    fun restore() {
        marginAccountDataHolder.restore()
        futuresAccountDataHolder.restore()
        marginOrderDataHolder.restore()
        spotOrderDataHolder.restore()
        futuresOrderDataHolder.restore()
    }
}
