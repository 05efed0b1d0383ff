package mob.exchange.tech.conn.utils

/**
 * Source of Utils.baseCurrencies, which BuySellViewModel reads by quote currency for the currency
 * shown with a placed order's amount. The build ships no such list, so the map is empty and the
 * amount is shown without it.
 */
internal fun loadBaseCurrencies(): HashMap<String, String> = HashMap()
