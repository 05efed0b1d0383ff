/*
 * Builds the gainers, losers and 24h-volume tab lists from all cached symbols, chosen by tab.
 */
package mob.exchange.tech.conn.ui.fragments.home.viewmodel

import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.data.repository.trading.ticker.ISymbolTickerRepository
import mob.exchange.tech.conn.domain.models.MarketSymbol
import mob.exchange.tech.conn.domain.models.SymbolDTO
import mob.exchange.tech.conn.ui.fragments.home.view.tabs.HomeTab
import mob.exchange.tech.conn.utils.AnalyticsManager

class HomeTabViewModel(tickerRepository: ISymbolTickerRepository) : HomeTabBaseViewModel(tickerRepository) {

    override fun getLastSymbols(isFutures: Boolean): Pair<List<MarketSymbol>?, Throwable?> {
        return try {
            // GAINERS orders by change24 high to low, for example 5, -1, -3, and LOSERS gives the
            // reverse, -3, -1, 5. Any other or unset tab yields an empty list.
            val data = when (tab) {
                HomeTab.GAINERS -> RXCache.getAllSymbolsDto(false, isFutures).sortedByDescending { it.change24 }
                HomeTab.LOSERS -> RXCache.getAllSymbolsDto(false, isFutures).sortedBy { it.change24 }
                HomeTab.VOL_24H -> RXCache.getAllSymbolsDto(false, isFutures).sortedByDescending { it.volume }
                else -> arrayListOf<SymbolDTO>()
            }
            Pair(symbolMapper.map(data), null)
        } catch (e: Throwable) {
            AnalyticsManager.sendException(e)
            // The original exception goes only to analytics, and observers receive a generic
            // Throwable with the message Error.
            Pair(null, Throwable("Error"))
        }
    }
}
