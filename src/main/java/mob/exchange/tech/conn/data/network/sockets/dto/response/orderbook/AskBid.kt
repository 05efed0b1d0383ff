/*
 * One order book price level; the default sentinel price and size mark an entry that holds no
 * data.
 */
package mob.exchange.tech.conn.data.network.sockets.dto.response.orderbook

import java.math.BigDecimal

data class AskBid(
    val price: BigDecimal = BigDecimal(EMPTY_ELEMENT_PRICE),
    var size: Double = EMPTY_ELEMENT_SIZE,
) {
    /**
     * Both sentinels must match, and a price built as -999.0 prints "-999.0", so it would not
     * count as empty.
     */
    fun isEmpty(): Boolean = price.toPlainString() == EMPTY_ELEMENT_PRICE && size == EMPTY_ELEMENT_SIZE

    companion object {
        const val EMPTY_ELEMENT_PRICE = "-999"
        const val EMPTY_ELEMENT_SIZE = -999.9
    }
}
