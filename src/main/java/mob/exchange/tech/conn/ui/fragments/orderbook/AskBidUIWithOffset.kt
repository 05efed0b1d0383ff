/*
 * Holds one order book level's display text, its text offsets and a fill percent.
 */
package mob.exchange.tech.conn.ui.fragments.orderbook

data class AskBidUIWithOffset(
    val size: String = "",
    val sizeLeftOffset: Int,
    val sizeRightOffset: Int,
    var price: String = "",
    val priceLeftOffset: Int,
    val priceRightOffset: Int,
    var percent: Double = 0.0
)
