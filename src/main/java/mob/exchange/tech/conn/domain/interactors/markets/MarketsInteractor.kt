/*
 * Supplies market symbol data. Three members forward favorites and the ticker stream to the
 * injected repository unchanged. getSymbols builds the displayed list by loading the tab's symbols
 * for the marginTrading flag, filtering them by currency name and ordering them.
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

class MarketsInteractor(private val repository: IMarketsRepository): IMarketsInteractor {

    override fun getFavoriteItem(symbol: String): Pair<String, Boolean> = repository.getFavoriteItem(symbol)

    override fun getFavoriteLiveData(): LiveData<List<SymbolDTO>> = repository.getFavoriteLiveData()

    override fun getOnTickObservable(): Observable<List<Ticker>> = repository.getOnTickObservable()

    override fun getSymbols(
        tab: MarketTab,
        filter: String,
        sort: Sort,
        marginTrading: Boolean,
    ): List<SymbolDTO> {
        val symbols = repository.getSymbols(tab, marginTrading)
        // A symbol stays when either its base or its quote currency name contains the filter,
        // case-insensitively; with filter "eth", base "ETH" passes, and an empty filter passes
        // everything.
        val res = symbols.filter {
            it.baseCurrencyName.contains(filter, true) ||
                    it.quoteCurrencyName.contains(filter, true)
        }
        // Sorting is stable, so ties on the chosen key keep the order the repository returned.
        return res.sortedWith(getComparator(sort))
    }

    /**
     * compareBy sorts by the field's natural ordering and compareByDescending reverses it; only
     * SortDirection.ASC picks ascending, and any other direction sorts descending.
     */
    private fun getComparator(sort: Sort): Comparator<SymbolDTO> =
        when (sort.entity) {
            SortEntity.NAME -> {
                if (sort.direction == SortDirection.ASC)
                    compareBy { it.symbol }
                else
                    compareByDescending { it.symbol }
            }
            SortEntity.VOL -> {
                if (sort.direction == SortDirection.ASC)
                    compareBy { it.volume }
                else
                    compareByDescending { it.volume }
            }
            SortEntity.LAST_PRISE -> {
                if (sort.direction == SortDirection.ASC)
                    compareBy { it.price }
                else
                    compareByDescending { it.price }
            }
            SortEntity.CHANGE -> {
                if (sort.direction == SortDirection.ASC)
                    compareBy { it.change24 }
                else
                    compareByDescending { it.change24 }
            }
        }
}
