/*
 * Contract shared by the spot and futures market repositories: favourite flags and live
 * favourites, symbol lists per tab with an optional margin-only filter, and a ticker stream.
 */
package mob.exchange.tech.conn.data.repository.markets

import androidx.lifecycle.LiveData
import io.reactivex.Observable
import mob.exchange.tech.conn.data.network.sockets.dto.response.trade.Ticker
import mob.exchange.tech.conn.domain.common.markets.MarketTab
import mob.exchange.tech.conn.domain.models.SymbolDTO

interface IMarketsRepository {
    fun getFavoriteItem(symbol: String): Pair<String, Boolean>
    fun getFavoriteLiveData(): LiveData<List<SymbolDTO>>
    fun getSymbols(tab: MarketTab, marginTrading: Boolean): List<SymbolDTO>
    fun getOnTickObservable(): Observable<List<Ticker>>
}
