/*
 * Supplies the spot market list in the same way as the futures repository, but over
 * RXCache.symbols and RXCache.favorites. Ticker snapshots are republished as lists, and every
 * subscription and tick rebuilds the cache of spot symbols that have a ticker; getSymbols serves
 * tabs from that cache, so it depends on the stream having been subscribed.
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

class MarketsRepository : IMarketsRepository {

    /**
     * Holds only spot symbols that appear in the latest ticker snapshot; empty before
     * getOnTickObservable is first subscribed.
     */
    private var symbolsCache = listOf<SymbolDTO>()

    override fun getFavoriteItem(symbol: String) = Pair(symbol, Settings.isFavorite(symbol))

    override fun getFavoriteLiveData(): LiveData<List<SymbolDTO>> = RXCache.favorites

    /**
     * The bounded buffer of 10 discards the oldest snapshot on overflow, so a slow consumer gets
     * recent prices instead of a growing backlog.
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
        var symbols = when {
            // Passes false to getFavorites where the futures repository passes true; the margin
            // filter still applies afterwards.
            tab == FavoriteTab -> RXCache.getFavorites(false)
            tab is AllSymbolsTab -> symbolsCache
            else -> symbolsCache.filter { tab.isTabSymbol(it) }
        }
        if (marginTrading) {
            symbols = symbols.filter { it.marginTrading }
        }
        return symbols
    }

    /**
     * Runs on each subscription and each tick, so the list follows which symbols the ticker feed
     * currently reports.
     */
    private fun updateCache() {
        val ticks = PublicData.tickerProvider.getTickersSnapshot()
        symbolsCache =
            RXCache.symbols.filter { ticks.containsKey(it.key) }.map { RXCache.toDto(it.value) }
    }
}
