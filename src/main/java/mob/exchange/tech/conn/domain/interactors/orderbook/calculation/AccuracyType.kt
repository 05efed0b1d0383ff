/*
 * Enumerates two constants, PLUS and MINUS, with no data attached.
 */
package mob.exchange.tech.conn.domain.interactors.orderbook.calculation

enum class AccuracyType {
    PLUS,
    MINUS
}
