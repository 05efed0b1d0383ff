/*
 * Holds the data the login screen renders: email, password and progress are mutable fields, while
 * the five one-shot flags are wrapped in Action objects and read through once.
 */
package mob.exchange.tech.conn.ui.fragments.auth.login_signup.login

import mob.exchange.tech.conn.domain.models.common.single_event.Action

class LoginState(
    var email: String = "",
    var password: String = "",
    var inProgress: Boolean = false,
    dataIsInvalid: Boolean = false,
    error: Boolean = false,
    goToOtp: Boolean = false,
    goToOtpCreation: Boolean = false,
    goToEmailConfirmation: Boolean = false
) {
    /**
     * These constructor booleans have no val or var and serve only to seed the Action wrappers.
     */
    val dataIsInvalid = Action(dataIsInvalid)
    val error = Action(error)
    val goToOtp = Action(goToOtp)
    val goToOtpCreation = Action(goToOtpCreation)
    val goToEmailConfirmation = Action(goToEmailConfirmation)
}
