/*
 * A single process-wide object owns one holder per public market data kind and gives callers only
 * each holder's provider interface, so reading code cannot push messages in. Socket data reaches
 * the holders only after linkWithWebSocket connects each one to its matching dispatcher stream.
 * Ticker data can also be seeded from a ready map through setTickersSnapshot.
 */
package mob.exchange.tech.conn.data.cache.pub

import mob.exchange.tech.conn.data.cache.pub.candles.CandlesHolder
import mob.exchange.tech.conn.data.cache.pub.candles.CandlesProvider
import mob.exchange.tech.conn.data.cache.pub.futuresInfo.FuturesInfoHolder
import mob.exchange.tech.conn.data.cache.pub.futuresInfo.FuturesInfoProvider
import mob.exchange.tech.conn.data.cache.pub.orderBook.OrderBookHolder
import mob.exchange.tech.conn.data.cache.pub.orderBook.OrderBookProvider
import mob.exchange.tech.conn.data.cache.pub.ticker.TickerDataHolder
import mob.exchange.tech.conn.data.cache.pub.ticker.TickerProvider
import mob.exchange.tech.conn.data.cache.pub.trades.TradesHolder
import mob.exchange.tech.conn.data.cache.pub.trades.TradesProvider
import mob.exchange.tech.conn.data.network.sockets.dto.response.trade.Ticker
import mob.exchange.tech.wss.dispatcher.PublicMessageDispatcher

internal object PublicData {

    /**
     * Each getter returns the same holder instance typed as its read-only interface, so all
     * callers share one cache per data kind.
     */
    val tickerProvider: TickerProvider get() = tickerHolder
    val orderBookProvider: OrderBookProvider get() = orderBookHolder
    val tradesProvider: TradesProvider get() = tradesHolder
    val candlesProvider: CandlesProvider get() = candlesHolder
    val futuresInfoProvider: FuturesInfoProvider get() = futuresInfoHolder

    private val tickerHolder = TickerDataHolder()
    private val orderBookHolder = OrderBookHolder()
    private val tradesHolder = TradesHolder()
    private val candlesHolder = CandlesHolder()
    private val futuresInfoHolder = FuturesInfoHolder()

    /**
     * Each call adds one more subscription per holder to the given dispatcher's streams.
     */
    fun linkWithWebSocket(dispatcher: PublicMessageDispatcher) {
        orderBookHolder.handleMessage(dispatcher.orderBookChannelMessages)
        tradesHolder.handleMessage(dispatcher.tradesChannelMessages)
        candlesHolder.handleMessage(dispatcher.candlesChannelMessages)
        tickerHolder.handleMessage(dispatcher.tickerChannelMessages)
        futuresInfoHolder.handleMessage(dispatcher.futuresInfoChannelMessages)
    }

    fun setTickersSnapshot(snapshot: Map<String, Ticker>) {
        tickerHolder.handleSnapshot(snapshot)
    }
}
