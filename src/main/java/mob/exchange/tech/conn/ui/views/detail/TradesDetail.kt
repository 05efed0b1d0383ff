/*
 * Declares what a trades screen must handle: setTrades and updateTrades each take a list of
 * trades, and showError takes a message.
 */
package mob.exchange.tech.conn.ui.views.detail

import mob.exchange.tech.conn.data.network.sockets.dto.response.trade.Trade
import mob.exchange.tech.conn.ui.views.BaseView

interface TradesDetail: BaseView {
    fun setTrades(trades: List<Trade>)
    fun updateTrades(trades: List<Trade>)
    fun showError(error: String)
}
