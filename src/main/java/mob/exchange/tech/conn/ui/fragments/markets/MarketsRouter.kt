/*
 * Routes a tapped market symbol to the next screen. The SymbolDetail target opens the symbol
 * detail screen with the symbol id in its arguments. Every other target opens the trades screen,
 * which also receives the target itself. If the first element of data is missing or is not a
 * MarketSymbol, nothing happens.
 */
package mob.exchange.tech.conn.ui.fragments.markets

import android.os.Bundle
import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import mob.exchange.tech.conn.domain.models.MarketSymbol
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.charts.symboldetail.SymbolDetailFragment
import mob.exchange.tech.conn.ui.fragments.trades.TradesFragment

class MarketsRouter {
    /**
     * This is Parcelable so that a target can travel in fragment arguments. Only the margin and
     * futures targets turn on showOnlyMarginTradingSymbols.
     */
    sealed class TargetScreen(val showOnlyMarginTradingSymbols: Boolean = false) : Parcelable {

        @Parcelize
        object SymbolDetail : TargetScreen()

        @Parcelize
        object ExchangeSpot : TargetScreen()

        @Parcelize
        object ExchangeMargin : TargetScreen(showOnlyMarginTradingSymbols = true)

        @Parcelize
        object ExchangeFutures : TargetScreen(showOnlyMarginTradingSymbols = true)
    }

    fun goTo(targetScreen: TargetScreen, data: ArrayList<Any>) {
        if (targetScreen == TargetScreen.SymbolDetail) {
            val symbol = data.getOrNull(0) as? MarketSymbol ?: return
            Navigation.replaceMyself(SymbolDetailFragment().apply {
                arguments = Bundle().also {
                    it.putString("symbol", symbol.id)
                }
            })
        } else {
            val symbol = data.getOrNull(0) as? MarketSymbol ?: return
            Navigation.replaceMyself(TradesFragment.getInstance(symbol.id, goTo = targetScreen))
        }
    }
}
