/*
 * Pairs spot, margin and futures constants with fixed interactor string tags.
 */
package mob.exchange.tech.conn.di

enum class BuySellInteractorTag(val value: String) {
    SPOT("spotBuySellInteractor"),
    MARGIN("marginBuySellInteractor"),
    FUTURES("futuresBuySellInteractor")
}
