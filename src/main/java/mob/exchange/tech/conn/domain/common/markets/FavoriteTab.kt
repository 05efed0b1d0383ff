/*
 * With empty base and quote lists, the inherited isTabSymbol returns false for every symbol.
 */
package mob.exchange.tech.conn.domain.common.markets

object FavoriteTab : MarketTab("favoriteTab", arrayListOf())
