/*
 * Converts a list of symbol DTOs one-to-one into MarketSymbol rows for the home list. Volume is
 * formatted to six places and price to an accuracy taken from the symbol's tick size. The USD
 * price is estimated through RXCache, and the favorite flag comes from the favorites stored in
 * Settings. Subclasses can override getSymbolAndTabBase to change the display name and tab value
 * of every row.
 */
package mob.exchange.tech.conn.mappers

import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.data.storage.hawk.Settings
import mob.exchange.tech.conn.domain.models.MarketSymbol
import mob.exchange.tech.conn.domain.models.SymbolDTO
import mob.exchange.tech.conn.utils.Formatter

open class SymbolDTOHomeMapper : BaseMapper<List<SymbolDTO>, List<MarketSymbol>> {

    override fun map(from: List<SymbolDTO>): List<MarketSymbol> {
        // Favorites are read once per call and stored as map keys, so each row's favorite check is
        // a key lookup rather than a list scan; the map values are never read.
        val favoritesMap = HashMap<String, String>()
        Settings.getFavorites().forEach { favoritesMap[it] = it }
        return from.map {
            val (symbol, tab) = getSymbolAndTabBase(it)
            MarketSymbol(
                id = it.symbol,
                symbol = symbol,
                tabBaseCurrency = tab,
                volume = Formatter.amountVolumeWithAccuracy(it.volume, VOLUME_ACCURACY),
                price = Formatter.amountWithAccuracy(it.price, Formatter.getNumberAfterDot(it.tickSize)),
                priceUsd = getPriceUsd(it),
                change24 = it.change24.toFloat(),
                isFavorite = favoritesMap.containsKey(it.symbol),
                maxInitialLeverage = it.maxInitialLeverage
            )
        }
    }

    private fun getPriceUsd(symbolDto: SymbolDTO): String {
        val priceUsd = RXCache.getEstimatedPrice(symbolDto.price, symbolDto)
        // The accuracy comes from the cached symbol named base currency plus "BTC", so a base of
        // "ETH" looks up "ETHBTC"; if that symbol is not cached, the else branch formats without a
        // tick size.
        val tickSize = RXCache.getSymbol("${symbolDto.baseCurrencyName}BTC")?.tickSize
        return if (tickSize != null) {
            Formatter.amountWithAccuracy(priceUsd, Formatter.getNumberAfterDot(tickSize))
        } else {
            // An estimate of exactly 1.0 is shown as "1"; any other value goes through
            // amountRoundUpTo11.
            if (priceUsd == 1.0) "1" else Formatter.amountRoundUpTo11(priceUsd)
        }
    }

    /**
     * By default the name is "BASE / QUOTE" and the tab value is an empty string; this is open so
     * subclasses can supply both.
     */
    open fun getSymbolAndTabBase(symbolDto: SymbolDTO): Pair<String, String> {
        return Pair("${symbolDto.baseCurrencyName} / ${symbolDto.quoteCurrencyName}", "")
    }

    companion object {
        private const val VOLUME_ACCURACY = 6
    }
}
