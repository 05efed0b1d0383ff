/*
 * Builds spot, margin and futures trading requests and hands them to one shared
 * SubscriptionBuffer, while remembering which long-lived requests are active. Each public method
 * creates a TradingSubscription through the spot, margin, futures or asLogin factories and passes
 * it to update. update first records the request in the subscriptions set, then forwards it to the
 * buffer if one is set. Only LOGIN and SUBSCRIBE requests are kept; gets, sets, cancels, changes
 * and closes are sent once and not stored. setBuffer must be called before anything reaches the
 * buffer; until then update still records LOGIN and SUBSCRIBE entries but sends nothing.
 */
package mob.exchange.tech.conn.data.network.sockets.datasource.trading

import java.util.concurrent.CopyOnWriteArraySet
import mob.exchange.tech.conn.data.network.sockets.dto.request.CancelOrderParams
import mob.exchange.tech.conn.data.network.sockets.dto.request.SetAccountParams
import mob.exchange.tech.conn.data.network.sockets.dto.request.SymbolParams
import mob.exchange.tech.conn.data.network.sockets.dto.request.order.OrderParams
import mob.exchange.tech.wss.subscriptions.TradingSubscription
import mob.exchange.tech.wss.subscriptions.buffer.SubscriptionBuffer
import mob.exchange.tech.wss.subscriptions.manager.SubscriptionManager
import timber.log.Timber

/**
 * Being an object, one subscription set and one buffer are shared by every caller in the process.
 */
object TradingSubscriptionManager : SubscriptionManager<TradingSubscription> {
    /**
     * CopyOnWriteArraySet ignores an element equal to one already present and iterates over a
     * snapshot, so the firstOrNull scans and the logout filter see a fixed view while other
     * threads add or remove.
     */
    private val subscriptions: MutableSet<TradingSubscription> = CopyOnWriteArraySet()
    /**
     * Null until setBuffer is called; while null, update records requests but forwards none.
     */
    private var buffer: SubscriptionBuffer<TradingSubscription>? = null

    // SUBSCRIBES
    fun subscribeToAccounts(id: String) {
        // Each of the three calls is guarded on its own, so an already active account type is
        // skipped while the others are still requested.
        subscribeToSpotAccount(id)
        subscribeToMarginAccount(id)
        subscribeToFuturesAccount(id)
    }

    fun subscribeToSpotAccount(id: String) {
        // Any existing spot SUBSCRIBE blocks a new one whatever its id, so a second call with a
        // different id sends nothing. SUBSCRIBE entries leave the set only in logout, so the guard
        // lasts until then.
        if (subscriptions.firstOrNull {
                it.tradingType.isSpot() && it.action == TradingSubscription.Action.SUBSCRIBE
            } != null) {
            return
        }
        update(
            TradingSubscription.spot(
                action = TradingSubscription.Action.SUBSCRIBE, id = id
            )
        )
    }

    fun subscribeToMarginAccount(id: String) {
        // Same one-per-type guard as the spot method, matched with isMargin.
        if (subscriptions.firstOrNull {
                it.tradingType.isMargin() && it.action == TradingSubscription.Action.SUBSCRIBE
            } != null) {
            return
        }
        update(
            TradingSubscription.margin(
                action = TradingSubscription.Action.SUBSCRIBE, id = id
            )
        )
    }

    fun subscribeToFuturesAccount(id: String) {
        // Same one-per-type guard, matched with isFutures.
        if (subscriptions.firstOrNull {
                it.tradingType.isFutures() && it.action == TradingSubscription.Action.SUBSCRIBE
            } != null) {
            return
        }
        update(
            TradingSubscription.futures(
                action = TradingSubscription.Action.SUBSCRIBE, id = id
            )
        )
    }

    // GETS
    fun getMarginAccounts(id: String) {
        update(
            TradingSubscription.margin(
                type = TradingSubscription.Type.ACCOUNT,
                action = TradingSubscription.Action.GET,
                id = id
            )
        )
    }

    fun getFuturesAccounts(id: String) {
        update(
            TradingSubscription.futures(
                type = TradingSubscription.Type.ACCOUNT,
                action = TradingSubscription.Action.GET,
                id = id
            )
        )
    }

    /**
     * newBalance may be null and goes into SetAccountParams as given.
     */
    fun setMarginAccount(id: String, symbolId: String, newBalance: String?) {
        val params = SetAccountParams(
            symbol = symbolId, marginBalance = newBalance
        )
        update(
            TradingSubscription.margin(
                type = TradingSubscription.Type.ACCOUNT,
                action = TradingSubscription.Action.SET,
                params = params,
                id = id
            )
        )
    }

    /**
     * Like setMarginAccount, but also carries leverage, which may be null as well.
     */
    fun setFuturesAccount(id: String, symbolId: String, newBalance: String?, leverage: String?) {
        val params = SetAccountParams(
            symbol = symbolId, marginBalance = newBalance, leverage = leverage
        )
        update(
            TradingSubscription.futures(
                type = TradingSubscription.Type.ACCOUNT,
                action = TradingSubscription.Action.SET,
                params = params,
                id = id
            )
        )
    }

    /**
     * The position is named only by its symbol id inside SymbolParams.
     */
    fun closeMarginPosition(symbolId: String, id: String) {
        val params = SymbolParams(
            symbolId = symbolId
        )
        update(
            TradingSubscription.margin(
                type = TradingSubscription.Type.POSITION,
                action = TradingSubscription.Action.CLOSE,
                params = params,
                id = id
            )
        )
    }

    fun closeFuturesPosition(symbolId: String, id: String) {
        val params = SymbolParams(
            symbolId = symbolId
        )
        update(
            TradingSubscription.futures(
                type = TradingSubscription.Type.POSITION,
                action = TradingSubscription.Action.CLOSE,
                params = params,
                id = id
            )
        )
    }

    fun getMarginOrders(id: String) {
        update(
            TradingSubscription.margin(
                type = TradingSubscription.Type.ORDER,
                action = TradingSubscription.Action.GET,
                id = id
            )
        )
    }

    fun getFuturesOrders(id: String) {
        update(
            TradingSubscription.futures(
                type = TradingSubscription.Type.ORDER,
                action = TradingSubscription.Action.GET,
                id = id
            )
        )
    }

    // REQUESTS
    fun setSpotOrder(params: OrderParams, id: String) {
        // Order requests have no duplicate guard and are not stored, so calling twice sends two
        // SET requests.
        update(
            TradingSubscription.spot(
                type = TradingSubscription.Type.ORDER, action = TradingSubscription.Action.SET,
                params = params, id = id
            )
        )
    }

    fun setMarginOrder(params: OrderParams, id: String) {
        update(
            TradingSubscription.margin(
                type = TradingSubscription.Type.ORDER, action = TradingSubscription.Action.SET,
                params = params, id = id
            )
        )
    }

    fun setFuturesOrder(params: OrderParams, id: String) {
        update(
            TradingSubscription.futures(
                type = TradingSubscription.Type.ORDER, action = TradingSubscription.Action.SET,
                params = params, id = id
            )
        )
    }

    /**
     * Cancellation names the order only by its client order id.
     */
    fun cancelSpotOrder(clientOrderId: String, id: String) {
        val params = CancelOrderParams(
            clientOrderId = clientOrderId
        )
        update(
            TradingSubscription.spot(
                type = TradingSubscription.Type.ORDER, action = TradingSubscription.Action.CANCEL,
                params = params, id = id
            )
        )
    }

    fun cancelMarginOrder(clientOrderId: String, id: String) {
        val params = CancelOrderParams(
            clientOrderId = clientOrderId
        )
        update(
            TradingSubscription.margin(
                type = TradingSubscription.Type.ORDER, action = TradingSubscription.Action.CANCEL,
                params = params, id = id
            )
        )
    }

    fun cancelFuturesOrder(clientOrderId: String, id: String) {
        val params = CancelOrderParams(
            clientOrderId = clientOrderId
        )
        update(
            TradingSubscription.futures(
                type = TradingSubscription.Type.ORDER, action = TradingSubscription.Action.CANCEL,
                params = params, id = id
            )
        )
    }

    /**
     * Uses the same OrderParams as SET and differs only in the CHANGE action.
     */
    fun changeSpotOrder(params: OrderParams, id: String) {
        update(
            TradingSubscription.spot(
                type = TradingSubscription.Type.ORDER, action = TradingSubscription.Action.CHANGE,
                params = params, id = id
            )
        )
    }

    fun changeMarginOrder(params: OrderParams, id: String) {
        update(
            TradingSubscription.margin(
                type = TradingSubscription.Type.ORDER, action = TradingSubscription.Action.CHANGE,
                params = params, id = id
            )
        )
    }

    fun changeFuturesOrder(params: OrderParams, id: String) {
        update(
            TradingSubscription.futures(
                type = TradingSubscription.Type.ORDER, action = TradingSubscription.Action.CHANGE,
                params = params, id = id
            )
        )
    }

    fun getFuturesTradingBalance(id: String) {
        update(
            TradingSubscription.futures(
                type = TradingSubscription.Type.TRADING_BALANCE,
                action = TradingSubscription.Action.GET,
                id = id
            )
        )
    }

    fun getFuturesTradingBalances(id: String) {
        update(
            TradingSubscription.futures(
                type = TradingSubscription.Type.TRADING_BALANCE,
                action = TradingSubscription.Action.GET,
                id = id
            )
        )
    }

    fun getFuturesFee(id: String) {
        update(
            TradingSubscription.futures(
                type = TradingSubscription.Type.FEE,
                action = TradingSubscription.Action.GET,
                id = id
            )
        )
    }

    /**
     * Built without an id argument, unlike the account and order requests.
     */
    fun getSpotFees() {
        update(
            TradingSubscription.spot(
                type = TradingSubscription.Type.FEES,
                action = TradingSubscription.Action.GET,
            )
        )
    }

    fun getFuturesFees() {
        update(
            TradingSubscription.futures(
                type = TradingSubscription.Type.FEES,
                action = TradingSubscription.Action.GET,
            )
        )
    }

    /**
     * Returns the live backing set, not a copy: callers see later adds and removals, and the
     * read-only Set type is only a view.
     */
    override fun getActiveSubscriptions(): Set<TradingSubscription> {
        return subscriptions
    }

    /**
     * Recording comes before forwarding, so a LOGIN or SUBSCRIBE is in the set even when buffer is
     * null or the buffer call throws.
     */
    override fun update(subscription: TradingSubscription) {
        updateMarginSubscriptionList(subscription)
        buffer?.consumeSubscription(subscription)
    }

    override fun setBuffer(buffer: SubscriptionBuffer<TradingSubscription>) {
        this.buffer = buffer
    }

    /**
     * The second argument is sent as the secret key.
     */
    override fun login(publicKey: String, privateKey: String) {
        // Goes through update, so this LOGIN replaces any earlier LOGIN entry in the set.
        update(
            TradingSubscription.asLogin(
                publicKey = publicKey, privateKey = privateKey
            )
        )
    }

    override fun logout() {
        // filter builds a separate list first, so removeAll walks that list rather than the set it
        // changes. Afterwards only entries whose isPublicMethod is true remain.
        subscriptions.removeAll(subscriptions.filter { !it.isPublicMethod })
        Timber.d("Logout. Subscriptions size ${subscriptions.size}. List [$subscriptions]")
        // The buffer receives the logout request together with a list copy of the surviving
        // subscriptions. With no buffer, the set is still trimmed but nothing is sent.
        buffer?.logout(TradingSubscription.asLogout(), subscriptions.toList())
    }

    private fun updateMarginSubscriptionList(subscription: TradingSubscription) {
        // For calls made one after another, at most one LOGIN entry is kept. For example, login(a,
        // x) followed by login(b, y) leaves only the second entry.
        if (subscription.action == TradingSubscription.Action.LOGIN) {
            subscriptions.firstOrNull { it.action == TradingSubscription.Action.LOGIN }
                ?.let { subscriptions.remove(it) }
            subscriptions.add(subscription)
        }
        // SUBSCRIBE entries are added without removing older ones, and an equal entry is not added
        // twice. All other actions fall through without being stored.
        if (subscription.action == TradingSubscription.Action.SUBSCRIBE) {
            subscriptions.add(subscription)
            Timber.d("Adding new $subscription")
        }
    }
}
