/*
 * An "ALL" tab with empty lists, so the base isTabSymbol matches nothing.
 */
package mob.exchange.tech.conn.domain.common.markets

class AllSymbolsTab : MarketTab(ALL_SYMBOLS_NAME, arrayListOf()) {

    companion object {
        const val ALL_SYMBOLS_NAME = "ALL"
    }
}
