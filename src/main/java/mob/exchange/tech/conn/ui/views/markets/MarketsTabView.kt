/*
 * Contract for a markets tab screen: it provides its FragmentActivity and shows a symbol list with
 * a string-to-index map.
 */
package mob.exchange.tech.conn.ui.views.markets

import androidx.fragment.app.FragmentActivity
import mob.exchange.tech.conn.domain.models.SymbolDTO
import mob.exchange.tech.conn.ui.views.BaseView

interface MarketsTabView : BaseView {

    fun provideActivity(): FragmentActivity
    fun showSymbols(symbols: List<SymbolDTO>, indices: HashMap<String, Int>)
}
