/*
 * Holds the feature flags the app reads. They start at their defaults, with go-to-trading off and
 * buy/sell on, and updateFeatureFlags overwrites them with remotely fetched values.
 */
package mob.exchange.tech.conn.utils.abtest.featureflags

object FeatureConstants {

    private var symbolDetailGoToTradingIsAvailable: Boolean = false
        private set

    private var symbolDetailBuySelIsAvailable: Boolean = true
        private set

    fun getSymbolDetailBuySelIsAvailable(): Boolean {
        return symbolDetailBuySelIsAvailable
    }

    fun getSymbolDetailGoToTradingIsAvailable(): Boolean {
        return symbolDetailGoToTradingIsAvailable
    }

    fun updateFeatureFlags(values: HashMap<Feature, Any?>) {
        values.forEach{ (feature, isAvailable) ->
            // Missing remote values leave the current flag untouched
            if (isAvailable == null) return@forEach
            // A non-null value that is not a Boolean turns the flag off instead of keeping it.
            when(feature) {
                Feature.SYMBOL_DETAIL_GO_TO_TRADING_IS_AVAILABLE ->
                    symbolDetailGoToTradingIsAvailable = isAvailable as? Boolean ?: false
                Feature.SYMBOL_DETAIL_BUY_SELL_IS_AVAILABLE ->
                    symbolDetailBuySelIsAvailable = isAvailable as? Boolean ?: false
            }
        }
    }
}
