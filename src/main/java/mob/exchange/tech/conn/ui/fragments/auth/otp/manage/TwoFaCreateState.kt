/*
 * Holds UI state for setting up two-factor authentication.
 */
package mob.exchange.tech.conn.ui.fragments.auth.otp.manage

import mob.exchange.tech.conn.domain.models.auth.otp.OtpMeta

/**
 * Defaults are an empty code, no error, not in progress and no OtpMeta yet; only createdOtp is
 * read-only.
 */
data class TwoFaCreateState(var validationCode: String = "",
                            var isError: Boolean = false,
                            var inProgress: Boolean = false,
                            val createdOtp: OtpMeta? = null)
