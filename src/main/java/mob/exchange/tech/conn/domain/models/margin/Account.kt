/*
 * Names the six account kinds, including spot and futures reserved margin.
 */
package mob.exchange.tech.conn.domain.models.margin

enum class Account {

    MAIN,
    TRADING,
    DERIVATIVES,
    ORDERS,
    SPOT_RESERVED_MARGIN,
    FUTURES_RESERVED_MARGIN
}
