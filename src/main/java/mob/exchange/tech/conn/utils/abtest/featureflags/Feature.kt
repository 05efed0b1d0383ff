package mob.exchange.tech.conn.utils.abtest.featureflags

/**
 * Remote config flags; value is the remote config key.
 */
enum class Feature(val value: String) {
    /**
     * The string, not the enum name, is looked up in remote config.
     */
    SYMBOL_DETAIL_GO_TO_TRADING_IS_AVAILABLE("symbol_detail_go_to_trading_is_available"),
    SYMBOL_DETAIL_BUY_SELL_IS_AVAILABLE("symbol_detail_buy_sell_is_available")
}
