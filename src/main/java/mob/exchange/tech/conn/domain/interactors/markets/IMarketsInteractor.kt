/*
 * Declares the markets data contract: a favorite lookup by symbol, a LiveData of favorite symbols,
 * a ticker stream, and a symbol list for a tab narrowed by a filter string and ordered by a Sort.
 */
package mob.exchange.tech.conn.domain.interactors.markets

import androidx.lifecycle.LiveData

import io.reactivex.Observable

import mob.exchange.tech.conn.data.network.sockets.dto.response.trade.Ticker
import mob.exchange.tech.conn.domain.common.markets.MarketTab
import mob.exchange.tech.conn.domain.models.SymbolDTO
import mob.exchange.tech.conn.ui.fragments.markets.sort.Sort

interface IMarketsInteractor {

    fun getFavoriteItem(symbol: String): Pair<String, Boolean>

    fun getFavoriteLiveData(): LiveData<List<SymbolDTO>>

    fun getOnTickObservable(): Observable<List<Ticker>>

    fun getSymbols(tab: MarketTab, filter: String, sort: Sort, marginTrading: Boolean): List<SymbolDTO>
}
