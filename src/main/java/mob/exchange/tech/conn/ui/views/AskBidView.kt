package mob.exchange.tech.conn.ui.views

import mob.exchange.tech.conn.data.network.sockets.dto.response.orderbook.AskBid

/**
 * A screen showing an order book: asks and bids with the best of each.
 */
interface AskBidView {
    /**
     * The best entry is optional and stays null when not passed.
     */
    fun updateAsk(ask: List<AskBid>, bestAsk: AskBid? = null)
    fun updateBid(bid: List<AskBid>, bestBid: AskBid? = null)
    fun showLoading()
    fun hideLoading()
}
