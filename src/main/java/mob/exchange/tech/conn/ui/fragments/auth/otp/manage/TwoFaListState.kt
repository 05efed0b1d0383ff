/*
 * Holds the state for a list of Otp entries, with mutable error and progress flags.
 */
package mob.exchange.tech.conn.ui.fragments.auth.otp.manage

import mob.exchange.tech.conn.domain.models.auth.otp.Otp

data class TwoFaListState(
    val otpList: List<Otp> = arrayListOf(),
    var isError: Boolean = false,
    var inProgress: Boolean = false
)
