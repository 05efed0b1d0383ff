/*
 * Snapshot of the new-password screen that renderState draws: inProgress is a plain flag, while
 * the navigation, error and expiry flags are wrapped in Action and read through once.
 */
package mob.exchange.tech.conn.ui.fragments.auth.password.recovery.new_password

import mob.exchange.tech.conn.domain.models.common.single_event.Action

class RecoveryNewPasswordState(
    val inProgress: Boolean = false,
    goToLoginOnSuccess: Boolean = false,
    goBackOnSuccess: Boolean = false,
    error: Boolean = false,
    passwordError: Boolean = false,
    tokenIsExpired: Boolean = false
) {
    val goToLoginOnSuccess = Action(goToLoginOnSuccess)
    val goBackOnSuccess = Action(goBackOnSuccess)
    val error = Action(error)
    val passwordError = Action(passwordError)
    val tokenIsExpired = Action(tokenIsExpired)
}
