/*
 * Callback that receives an order book price string when tapped.
 */
package mob.exchange.tech.conn.ui.fragments.trades.margin.orderbook

interface OrderBookPriceClickListener {

    fun onPriceClicked(price: String)

}
