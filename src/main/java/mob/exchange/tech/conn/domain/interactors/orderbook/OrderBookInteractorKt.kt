/*
 * Default depth limit the interactor passes to the repository.
 */
@file:JvmName("OrderBookInteractorKt")

package mob.exchange.tech.conn.domain.interactors.orderbook

internal const val ASK_BID_LIMIT_SIZE = 1000
