/*
 * Ordered tab lists for the spot, margin and futures markets; the margin list is the same instance
 * as the spot list.
 */
package mob.exchange.tech.conn.domain.common.markets

val marketsTabs = listOf(
    FavoriteTab,
    MarketTab("FIAT", listOf("TRY20", "RUB20", "BRL20")),
    MarketTab("BTC", listOf("BTC")),
    MarketTab("ETH", listOf("ETH")),
    MarketTab("USDT", listOf("USDT"), currencyIdIsTarget = false),
    MarketTab("HIT", listOf("HIT")),
    MarketTab("USDC", listOf("USDC")),
    MarketTab("DAI", listOf("DAI")),
    MarketTab("UST", listOf("UST")),
    MarketTab("EURS", listOf("EURS"))
)

val marginMarketTabs = marketsTabs

val futuresMarketsTabs = listOf(
    FavoriteTab,
    MarketTab("USDT_PERP", listOf("USDT"))
)
