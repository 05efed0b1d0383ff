/*
 * Two constants tell apart reports of active and filled orders.
 */
package mob.exchange.tech.conn.di

enum class ReportOrdersTag {
    ACTIVE,
    FILLED
}
