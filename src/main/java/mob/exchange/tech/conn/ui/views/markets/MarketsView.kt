/*
 * Contract that receives symbols grouped in a map keyed by string, with a set of tab keys.
 */
package mob.exchange.tech.conn.ui.views.markets

import mob.exchange.tech.conn.domain.models.SymbolDTO
import mob.exchange.tech.conn.ui.views.BaseView

interface MarketsView : BaseView {
    fun symbolsReady(map: HashMap<String, ArrayList<SymbolDTO>>, tabs: HashSet<String>)

}
