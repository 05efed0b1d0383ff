/*
 * Names the margin, spot and futures order interactors with string tags.
 */
package mob.exchange.tech.conn.di

enum class PlaceOrderInteractorTag(val tag: String) {
    MARGIN("marginOrderInteractor"),
    SPOT("spotOrderInteractor"),
    FUTURES("futuresOrderInteractor")
}
