/*
 * Shows only the favorite symbols. getLastSymbols maps the cached spot or futures favorites into
 * MarketSymbol items, reports any failure to analytics and returns that failure in place of a
 * list.
 */
package mob.exchange.tech.conn.ui.fragments.home.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.data.repository.trading.ticker.ISymbolTickerRepository
import mob.exchange.tech.conn.data.storage.hawk.Settings
import mob.exchange.tech.conn.domain.models.MarketSymbol
import mob.exchange.tech.conn.utils.AnalyticsManager

class HomeTabFavoriteViewModel(tickerRepository: ISymbolTickerRepository) :
    HomeTabBaseViewModel(tickerRepository) {

    // Every change of the favorites also refreshes the symbol list
    override var favorites: LiveData<List<Pair<String, Boolean>>> = Transformations.map(if (isFutures) RXCache.futuresFavorites else RXCache.favorites) {
        // This ties the list to the favorites stream as well as to ticker snapshots, so a
        // favorites change updates the list even between snapshots.
        symbols.postValue(getLastSymbols(isFutures))
        it?.map { dto ->
            Pair(dto.symbol, Settings.isFavorite(dto.symbol))
        }
    }
        protected set

    override fun getLastSymbols(isFutures: Boolean): Pair<List<MarketSymbol>?, Throwable?> = try {
        Pair(symbolMapper.map(RXCache.getFavorites(isFutures)), null)
    } catch (e: Throwable) {
        AnalyticsManager.sendException(e)
        Pair(null, e)
    }
}
