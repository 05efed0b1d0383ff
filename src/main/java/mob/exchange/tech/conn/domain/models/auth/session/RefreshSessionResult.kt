/*
 * A value pair of two flags; sessionIsExpired is false unless given, and data-class equality
 * compares both flags.
 */
package mob.exchange.tech.conn.domain.models.auth.session

data class RefreshSessionResult(
    val refresh: Boolean,
    val sessionIsExpired: Boolean = false
)
