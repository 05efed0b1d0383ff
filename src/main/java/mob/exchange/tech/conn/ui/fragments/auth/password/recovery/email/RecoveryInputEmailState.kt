/*
 * Holds one snapshot of the recovery screen: inProgress is a plain value, while the three outcome
 * flags are wrapped in Action objects that the fragment reads through once.
 */
package mob.exchange.tech.conn.ui.fragments.auth.password.recovery.email

import mob.exchange.tech.conn.domain.models.common.single_event.Action

class RecoveryInputEmailState(
    val inProgress: Boolean = false,
    error: Boolean = false,
    emailIsIncorrect: Boolean = false,
    goForward: Boolean = false
) {
    val error = Action(error)
    val emailIsIncorrect = Action(emailIsIncorrect)
    val goForward = Action(goForward)
}
