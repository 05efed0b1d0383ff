/*
 * Snapshot the fragment renders: progress is a plain flag, while each outcome flag is wrapped in
 * an Action that the fragment reads through once.
 */
package mob.exchange.tech.conn.ui.fragments.auth.password.change

import mob.exchange.tech.conn.domain.models.common.single_event.Action

class ChangePasswordState(
    val progress: Boolean = false,
    oldPasswordError: Boolean = false,
    newPasswordError: Boolean = false,
    error: Boolean = false,
    success: Boolean = false
) {
    val oldPasswordErrorAction = Action(oldPasswordError)
    val newPasswordErrorAction = Action(newPasswordError)
    val errorAction = Action(error)
    val successAction = Action(success)
}
