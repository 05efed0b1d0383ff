/*
 * Same symbol-list contract as the markets tab, but without the activity accessor.
 */
package mob.exchange.tech.conn.ui.views.markets

import mob.exchange.tech.conn.domain.models.SymbolDTO
import mob.exchange.tech.conn.ui.views.BaseView

interface SelectSymbolTabView : BaseView {

    fun showSymbols(symbols: List<SymbolDTO>, indices: HashMap<String, Int>)
}
