/*
 * Names the filled-order and trade pagination view models with string tags.
 */
package mob.exchange.tech.conn.di

enum class ReportPaginationViewModelTag(val tag: String) {
    FILLED_ORDER("filledOrderViewModel"),
    TRADE("tradeViewModel")
}
