/*
 * Read side of the order-book cache: a stream of parsed socket messages that contain a given
 * symbol, and the latest merged book for it.
 */
package mob.exchange.tech.conn.data.cache.pub.orderBook

import io.reactivex.Flowable
import mob.exchange.tech.conn.data.network.sockets.dto.response.orderbook.OrderBookRaw
import mob.exchange.tech.conn.domain.models.common.base_result.BaseMessageResult
import mob.exchange.tech.conn.domain.models.orderbook.OrderBook

interface OrderBookProvider {

    fun subscribeToOrderBook(symbol: String): Flowable<BaseMessageResult<Map<String, OrderBookRaw>>>

    /**
     * Null until a message for the symbol has been handled.
     */
    fun getOrderBook(symbol: String): OrderBook?

}
