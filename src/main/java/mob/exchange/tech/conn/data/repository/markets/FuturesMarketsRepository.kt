/*
 * Supplies the futures market list: ticker snapshots from the public data feed are republished as
 * lists, and each subscription and tick rebuilds a cache of the futures symbols that currently
 * have a ticker. getSymbols reads that cache or the futures favourites, so non-favourite tabs come
 * back empty until the tick stream has been subscribed.
 */
package mob.exchange.tech.conn.data.repository.markets

import androidx.lifecycle.LiveData
import io.reactivex.BackpressureOverflowStrategy
import io.reactivex.BackpressureStrategy
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.data.cache.pub.PublicData
import mob.exchange.tech.conn.data.network.sockets.dto.response.trade.Ticker
import mob.exchange.tech.conn.data.storage.hawk.Settings
import mob.exchange.tech.conn.domain.common.markets.AllSymbolsTab
import mob.exchange.tech.conn.domain.common.markets.FavoriteTab
import mob.exchange.tech.conn.domain.common.markets.MarketTab
import mob.exchange.tech.conn.domain.models.SymbolDTO

class FuturesMarketsRepository : IMarketsRepository {

    /**
     * Empty until getOnTickObservable is first subscribed; each refresh replaces the whole list
     * rather than editing it.
     */
    private var symbolsCache = listOf<SymbolDTO>()

    override fun getFavoriteItem(symbol: String): Pair<String, Boolean> = Pair(symbol, Settings.isFavorite(symbol))
    override fun getFavoriteLiveData(): LiveData<List<SymbolDTO>> = RXCache.futuresFavorites
    /**
     * Keeps at most 10 pending snapshots and drops the oldest when the consumer lags, so a slow
     * reader sees recent prices; the work runs on a new thread.
     */
    override fun getOnTickObservable(): Observable<List<Ticker>> =
        PublicData.tickerProvider
            .getTickersSnapshotObservable()
            .toFlowable(BackpressureStrategy.BUFFER)
            .onBackpressureBuffer(10, {}, BackpressureOverflowStrategy.DROP_OLDEST)
            .subscribeOn(Schedulers.newThread())
            .toObservable()
            .map { it.values.toList() }
            .doOnSubscribe { updateCache() }
            .doOnNext { updateCache() }

    override fun getSymbols(tab: MarketTab, marginTrading: Boolean): List<SymbolDTO> {
        // Favourites come from RXCache with true instead of from the local cache, and the margin
        // filter below applies to every branch, favourites included.
        var symbols = when {
            tab == FavoriteTab -> RXCache.getFavorites(true)
            tab is AllSymbolsTab -> symbolsCache
            else -> symbolsCache.filter { tab.isTabSymbol(it) }
        }
        if (marginTrading) {
            symbols = symbols.filter { it.marginTrading }
        }
        return symbols
    }

    private fun updateCache() {
        val ticks = PublicData.tickerProvider.getTickersSnapshot()
        // Example: if the snapshot has keys A and B and futuresSymbols holds A and C, the cache
        // ends up with only A's DTO.
        symbolsCache =
            RXCache.futuresSymbols.filter { ticks.containsKey(it.key) }.map { RXCache.toDto(it.value) }
    }
}
