/*
 * Login OTP screen state: mutable code and progress fields, plus two failure flags wrapped in
 * Action objects.
 */
package mob.exchange.tech.conn.ui.fragments.auth.otp.login

import mob.exchange.tech.conn.domain.models.common.single_event.Action

class LoginOtpState(
    var otp: String = "",
    var inProgress: Boolean = false,
    otpIsIncorrect: Boolean = false,
    error: Boolean = false,
) {
    val otpIsIncorrect = Action(otpIsIncorrect)
    val error = Action(error)
}
