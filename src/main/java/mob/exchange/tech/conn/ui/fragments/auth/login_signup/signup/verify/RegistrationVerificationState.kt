/*
 * Holds one snapshot of the verification screen: two progress flags as plain values and five
 * outcome flags wrapped in Action, all defaulting to false so callers set only what applies.
 */
package mob.exchange.tech.conn.ui.fragments.auth.login_signup.signup.verify

import mob.exchange.tech.conn.domain.models.common.single_event.Action

class RegistrationVerificationState(
    val fullScreenProgress: Boolean = false,
    val buttonProgress: Boolean = false,
    emailIsConfirmed: Boolean = false,
    goToLogin: Boolean = false,
    goToOtp: Boolean = false,
    tokenIsExpired: Boolean = false,
    error: Boolean = false) {

    var emailIsConfirmed = Action(emailIsConfirmed)
    var goToLogin = Action(goToLogin)
    var goToOtp = Action(goToOtp)
    var error = Action(error)
    var tokenIsExpired = Action(tokenIsExpired)
}
