/*
 * Holds UI state for a two-factor deletion request.
 */
package mob.exchange.tech.conn.ui.fragments.auth.otp.manage

/**
 * Only id has no default, so every instance must be given one.
 */
data class TwoFaDeleteState(val id: Long,
                            var code: String = "",
                            var isError: Boolean = false,
                            var inProgress: Boolean = false,
                            var isSuccess: Boolean = false)
