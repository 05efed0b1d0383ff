package mob.exchange.tech.conn.domain.interactors.orderbook.calculation

import java.math.BigDecimal

import mob.exchange.tech.conn.data.network.sockets.dto.response.orderbook.AskBid

private const val MAX_DISPLAYING_COUNT = 1_000

private const val MAX_ORDERS_COUNT = 10_000

/* Pads the list with maxItemsCount zero-price items unless it has more than maxOrdersCount elements. */
fun List<AskBid>.fillWithZeroItems(maxOrdersCount: Int = MAX_ORDERS_COUNT, maxItemsCount: Int = MAX_DISPLAYING_COUNT) =
    if (size > maxOrdersCount) {
        this
    } else {
        this + List(maxItemsCount) { AskBid(price = BigDecimal.ZERO, size = 0.0) }
    }
