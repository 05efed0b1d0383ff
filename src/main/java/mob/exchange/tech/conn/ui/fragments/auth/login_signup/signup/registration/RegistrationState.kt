/*
 * Holds what the sign-up screen renders: plain fields for the credentials and progress, and each
 * navigation or error flag wrapped in an Action that RegistrationFragment reads through once.
 */
package mob.exchange.tech.conn.ui.fragments.auth.login_signup.signup.registration

import mob.exchange.tech.conn.domain.models.common.single_event.Action

class RegistrationState(
    var email: String = "",
    var password: String = "",
    var inProgress: Boolean = false,
    goToConfirmation: Boolean = false,
    goToOtpInput: Boolean = false,
    goToOtpCreation: Boolean = false,
    emailIsIncorrect: Boolean = false,
    error: Boolean = false
) {
    var goToConfirmation = Action(goToConfirmation)
    var goToOtpInput = Action(goToOtpInput)
    var goToOtpCreation = Action(goToOtpCreation)
    var emailIsIncorrect = Action(emailIsIncorrect)
    var error = Action(error)
}
