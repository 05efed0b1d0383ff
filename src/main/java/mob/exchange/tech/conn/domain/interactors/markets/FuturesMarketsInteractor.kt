/*
 * Serves market symbol lists to callers. The favorite lookup, the favorites LiveData and the
 * ticker Observable pass straight through to the repository. getSymbols fetches a tab's symbols
 * and keeps those whose base or quote currency name contains the filter, ignoring case. It then
 * sorts them with a comparator chosen from the Sort's entity and direction.
 */
package mob.exchange.tech.conn.domain.interactors.markets

import androidx.lifecycle.LiveData

import io.reactivex.Observable

import mob.exchange.tech.conn.data.network.sockets.dto.response.trade.Ticker
import mob.exchange.tech.conn.data.repository.markets.IMarketsRepository
import mob.exchange.tech.conn.domain.common.markets.MarketTab
import mob.exchange.tech.conn.domain.models.SymbolDTO
import mob.exchange.tech.conn.ui.fragments.markets.sort.Sort
import mob.exchange.tech.conn.ui.fragments.markets.sort.SortDirection
import mob.exchange.tech.conn.ui.fragments.markets.sort.SortEntity

class FuturesMarketsInteractor(private val repository: IMarketsRepository): IMarketsInteractor {

    override fun getFavoriteItem(symbol: String): Pair<String, Boolean> = repository.getFavoriteItem(symbol)

    override fun getFavoriteLiveData(): LiveData<List<SymbolDTO>> = repository.getFavoriteLiveData()

    override fun getOnTickObservable(): Observable<List<Ticker>> = repository.getOnTickObservable()

    override fun getSymbols(
        tab: MarketTab,
        filter: String,
        sort: Sort,
        marginTrading: Boolean
    ): List<SymbolDTO> {
        val symbolsItems = repository.getSymbols(tab, marginTrading)
        // An empty filter keeps every symbol, since any string contains the empty string; filter
        // "usd" matches a quote name "USD".
        val res = symbolsItems.filter {
            it.baseCurrencyName.contains(filter, true) || it.quoteCurrencyName.contains(
                filter,
                true
            )
        }
        // sortedWith returns a new list and is stable, so symbols with equal keys keep the
        // repository's order.
        return res.sortedWith(getComparator(sort))
    }

    /**
     * Used as an expression, this when must cover every SortEntity value; within each branch any
     * direction other than ASC yields descending order.
     */
    private fun getComparator(sort: Sort): Comparator<SymbolDTO> =
        when (sort.entity) {
            SortEntity.NAME -> {
                if (sort.direction == SortDirection.ASC)
                    compareBy{ it.symbol }
                else
                    compareByDescending { it.symbol }
            }
            SortEntity.VOL -> {
                if (sort.direction == SortDirection.ASC)
                    compareBy { it.volume }
                else
                    compareByDescending { it.volume }
            }
            SortEntity.LAST_PRISE ->  {
                if (sort.direction == SortDirection.ASC)
                    compareBy { it.price }
                else
                    compareByDescending { it.price }
            }
            SortEntity.CHANGE ->  {
                if (sort.direction == SortDirection.ASC)
                    compareBy { it.change24 }
                else
                    compareByDescending { it.change24 }
            }
        }
}
