/*
 * Gives the spot, margin and futures market tabs each a string tag.
 */
package mob.exchange.tech.conn.di

enum class MarketTabsTag(val tag: String) {
    SPOT("spotMarketTabs"),
    MARGIN("marginMarketTabs"),
    FUTURES("futuresMarketTabs")
}
