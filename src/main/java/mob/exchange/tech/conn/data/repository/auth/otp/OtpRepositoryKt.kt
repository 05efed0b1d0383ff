/*
 * Exact, case-sensitive status strings used to filter and map listed passcodes.
 */
package mob.exchange.tech.conn.data.repository.auth.otp

internal const val ACTIVE_STATE = "active"

internal const val NOT_ACTIVE_STATE = "needs email confirmation"
