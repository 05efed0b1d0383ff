/*
 * Holds the resend screen's countdown seconds and progress flag, and wraps the sent and error
 * flags in Action objects.
 */
package mob.exchange.tech.conn.ui.fragments.auth.login_signup.signup.resend

import mob.exchange.tech.conn.domain.models.common.single_event.Action

class RegistrationResendState(
    val countDown: Int = 0,
    val inProgress: Boolean = false,
    mailIsSent: Boolean = false,
    error: Boolean = false
) {
    var mailIsSent = Action(mailIsSent)
    var error = Action(error)
}
