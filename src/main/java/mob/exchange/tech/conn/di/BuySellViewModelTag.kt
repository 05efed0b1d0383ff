/*
 * Pairs spot, margin and futures constants with fixed view-model string tags.
 */
package mob.exchange.tech.conn.di

enum class BuySellViewModelTag(val value: String) {
    SPOT("spotBuySellViewModel"),
    MARGIN("marginBuySellViewModel"),
    FUTURES("futuresBuySellViewModel")
}
