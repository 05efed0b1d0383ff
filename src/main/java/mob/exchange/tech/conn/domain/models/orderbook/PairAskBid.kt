/*
 * Holds a bid list and an ask list of one element type.
 */
package mob.exchange.tech.conn.domain.models.orderbook

data class PairAskBid<T>(val bid: List<T>, val ask: List<T>)
