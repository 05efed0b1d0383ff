/*
 * Builds subscribe and unsubscribe requests for public market channels, keeps a set of the ones
 * currently active, and passes every request on to a SubscriptionBuffer. Each public helper
 * creates a PublicSubscription and calls update, which changes the set first and then hands the
 * request to the buffer. Until setBuffer has been called, requests only change the set and are not
 * forwarded. An unsubscribe removes a stored entry that has the same type and the same symbol
 * string; channel details such as the candle period are not compared.
 */
package mob.exchange.tech.conn.data.network.sockets.datasource.public_

import java.util.concurrent.CopyOnWriteArraySet

import mob.exchange.tech.conn.data.network.sockets.dto.request.CandlesParams
import mob.exchange.tech.conn.data.network.sockets.dto.request.FuturesInfoParams
import mob.exchange.tech.conn.data.network.sockets.dto.request.SymbolParams
import mob.exchange.tech.conn.data.network.sockets.dto.request.SymbolsParams
import mob.exchange.tech.wss.subscriptions.PublicSubscription
import mob.exchange.tech.wss.subscriptions.buffer.SubscriptionBuffer
import mob.exchange.tech.wss.subscriptions.manager.SubscriptionManager
import mob.exchange.tech.wss.subscriptions.params.CandlesChannel
import mob.exchange.tech.wss.subscriptions.params.FullOrderbookChannel
import mob.exchange.tech.wss.subscriptions.params.FuturesInfoChannel
import mob.exchange.tech.wss.subscriptions.params.Params
import mob.exchange.tech.wss.subscriptions.params.TickerChannel
import mob.exchange.tech.wss.subscriptions.params.TradesChannel

import timber.log.Timber

object PublicSubscriptionManager : SubscriptionManager<PublicSubscription> {

    /**
     * Stays null until setBuffer is called. Because this is a singleton object, the buffer is
     * shared by every caller in the process.
     */
    private var buffer: SubscriptionBuffer<PublicSubscription>? = null
    /**
     * A subscribe that is equal under equals to an entry already stored is not added a second
     * time.
     */
    private val subscriptions = CopyOnWriteArraySet<PublicSubscription>()

    fun subscribeOrderbook(symbol: String) {
        update(
            PublicSubscription(
                type = PublicSubscription.Type.ORDERBOOK,
                action = PublicSubscription.Action.SUBSCRIBE,
                params = SymbolsParams(listOf(symbol)),
                channelInfo = FullOrderbookChannel
            )
        )
    }

    /**
     * Subscribe passes 1000 as the second SymbolsParams argument, but unsubscribeCandles does not.
     * Unsubscribe matching compares only type and symbol, so this difference does not block
     * removal. For the same reason, unsubscribeCandles("X", any period) removes a stored candles
     * entry for "X" of any period.
     */
    fun subscribeCandles(symbol: String, period: String) {
        update(
            PublicSubscription(
                type = PublicSubscription.Type.CANDLES,
                action = PublicSubscription.Action.SUBSCRIBE,
                params = SymbolsParams(listOf(symbol), 1000),
                channelInfo = CandlesChannel(period)
            )
        )
    }

    /**
     * Symbols are matched as one joined string. After subscribeTicker("A", "B") the stored key is
     * "A,B". A later unsubscribeTicker("B", "A") gives "B,A", so it removes nothing, although the
     * request is still forwarded to the buffer.
     */
    fun subscribeTicker(vararg symbol: String) {
        update(
            PublicSubscription(
                type = PublicSubscription.Type.TICKER,
                action = PublicSubscription.Action.SUBSCRIBE,
                params = SymbolsParams(symbol.asList()),
                channelInfo = TickerChannel
            )
        )
    }

    fun unsubscribeTicker(vararg symbol: String) {
        update(
            PublicSubscription(
                type = PublicSubscription.Type.TICKER,
                action = PublicSubscription.Action.UNSUBSCRIBE,
                params = SymbolsParams(symbol.asList()),
                channelInfo = TickerChannel
            )
        )
    }

    fun subscribeFuturesInfo(vararg symbol: String) {
        update(
            PublicSubscription(
                type = PublicSubscription.Type.FUTURES_INFO,
                action = PublicSubscription.Action.SUBSCRIBE,
                params = FuturesInfoParams(symbol.asList()),
                channelInfo = FuturesInfoChannel
            )
        )
    }

    fun unsubscribeFuturesInfo(vararg symbol: String) {
        update(
            PublicSubscription(
                type = PublicSubscription.Type.FUTURES_INFO,
                action = PublicSubscription.Action.UNSUBSCRIBE,
                params = FuturesInfoParams(symbol.asList()),
                channelInfo = FuturesInfoChannel
            )
        )
    }

    fun subscribeTrades(symbol: String) {
        update(
            PublicSubscription(
                type = PublicSubscription.Type.TRADES,
                action = PublicSubscription.Action.SUBSCRIBE,
                params = SymbolsParams(listOf(symbol), MAX_TRADES),
                channelInfo = TradesChannel
            )
        )
    }

    fun unsubscribeOrderbook(symbol: String) {
        update(
            PublicSubscription(
                type = PublicSubscription.Type.ORDERBOOK,
                action = PublicSubscription.Action.UNSUBSCRIBE,
                params = SymbolsParams(listOf(symbol)),
                channelInfo = FullOrderbookChannel
            )
        )
    }

    fun unsubscribeCandles(symbol: String, period: String) {
        update(
            PublicSubscription(
                type = PublicSubscription.Type.CANDLES,
                action = PublicSubscription.Action.UNSUBSCRIBE,
                params = SymbolsParams(listOf(symbol)),
                channelInfo = CandlesChannel(period)
            )
        )
    }

    fun unsubscribeTrades(symbol: String) {
        update(
            PublicSubscription(
                type = PublicSubscription.Type.TRADES,
                action = PublicSubscription.Action.UNSUBSCRIBE,
                params = SymbolsParams(listOf(symbol), MAX_TRADES),
                channelInfo = TradesChannel
            )
        )
    }

    /**
     * Replaces any earlier buffer. Subscriptions already in the set are not resent to the new
     * buffer here.
     */
    override fun setBuffer(buffer: SubscriptionBuffer<PublicSubscription>) {
        this.buffer = buffer
    }

    /**
     * Returns the live set rather than a copy, so callers see later adds and removals.
     */
    override fun getActiveSubscriptions(): Set<PublicSubscription> {
        return subscriptions
    }

    override fun update(subscription: PublicSubscription) {
        updateSubscriptionList(subscription)
        // The buffer is called even when an unsubscribe matched nothing. It is always called after
        // the set has changed.
        buffer?.consumeSubscription(subscription)
    }

    private fun updateSubscriptionList(subscription: PublicSubscription) {
        when(subscription.action) {
            PublicSubscription.Action.SUBSCRIBE -> {
                subscriptions.add(subscription)
                Timber.d("Adding new $subscription")
            }
            PublicSubscription.Action.UNSUBSCRIBE -> {
                // find stops at the first match, so each unsubscribe removes at most one stored
                // entry.
                val found = subscriptions.find {
                    // Params of any other type give a null symbol, so two such params of the same
                    // type match each other.
                    it.type == subscription.type &&
                            it.params.getSymbol() == subscription.params.getSymbol()
                }
                if (found != null){
                    subscriptions.remove(found)
                    Timber.d("Removing $found")
                }
            }
            else -> {}
        }
        // Logs the whole set after every update, including updates that changed nothing.
        Timber.d("Subscriptions size ${subscriptions.size}. List [$subscriptions]")
    }

    /**
     * List params give their symbols joined by commas; every other Params type gives null.
     */
    private fun Params.getSymbol(): String? = when (this) {
        is SymbolParams -> symbol
        is CandlesParams -> symbol
        is SymbolsParams -> symbols.joinToString(",")
        is FuturesInfoParams -> symbols.joinToString(",")
        else -> null
    }

    /**
     * Used by both subscribeTrades and unsubscribeTrades. It does not affect unsubscribe matching.
     */
    private const val MAX_TRADES = 100
}
