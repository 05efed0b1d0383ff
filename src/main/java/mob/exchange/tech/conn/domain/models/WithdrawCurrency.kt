/*
 * Holds an id, short and full names and a count, all as immutable strings.
 */
package mob.exchange.tech.conn.domain.models

data class WithdrawCurrency(
    val id: String,
    val shortName: String,
    val fullName: String,
    val count: String
)
