/*
 * Declares what a symbol detail screen must handle: receive ticks for a symbol, whose ticker may
 * be null, and show errors.
 */
package mob.exchange.tech.conn.ui.views.detail

import mob.exchange.tech.conn.data.network.sockets.dto.response.trade.Ticker
import mob.exchange.tech.conn.ui.views.BaseView

interface SymbolDetailView: BaseView {
    fun onTick(symbol: String, ticker: Ticker?)
    fun showError(error: String)
}
