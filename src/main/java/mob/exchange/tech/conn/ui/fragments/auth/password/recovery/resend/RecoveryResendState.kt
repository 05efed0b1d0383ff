/*
 * Holds one snapshot of the resend screen: countdown seconds, progress, and the mail-sent and
 * error flags wrapped in Action.
 */
package mob.exchange.tech.conn.ui.fragments.auth.password.recovery.resend

import mob.exchange.tech.conn.domain.models.common.single_event.Action

class RecoveryResendState(
    val countDown: Int = 0,
    val inProgress: Boolean = false,
    mailIsSent: Boolean = false,
    error: Boolean = false
) {
    var mailIsSent = Action(mailIsSent)

    var error = Action(error)

}
