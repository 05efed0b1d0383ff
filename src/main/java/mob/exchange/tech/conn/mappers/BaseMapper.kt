/*
 * Converts a From value into a To; implementations define how.
 */
package mob.exchange.tech.conn.mappers

interface BaseMapper<From, To> {
    fun map(from: From): To
}
