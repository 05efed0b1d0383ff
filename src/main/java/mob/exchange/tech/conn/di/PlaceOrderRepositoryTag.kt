/*
 * Names the margin, spot and futures order repositories with string tags.
 */
package mob.exchange.tech.conn.di

enum class PlaceOrderRepositoryTag(val tag: String) {
    MARGIN("marginOrderRepository"),
    SPOT("spotOrderRepository"),
    FUTURES("futuresOrderRepository")
}
