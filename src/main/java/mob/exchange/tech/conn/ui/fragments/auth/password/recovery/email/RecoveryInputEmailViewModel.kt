/*
 * Runs the password recovery request for an entered email and publishes each step as a new
 * RecoveryInputEmailState. setEmail first emits an in-progress state. Inside executeTask it then
 * maps the interactor's result to a state with at most one outcome flag set. The fragment calls
 * cancelTask on this view model when it is finally destroyed.
 */
package mob.exchange.tech.conn.ui.fragments.auth.password.recovery.email

import mob.exchange.tech.conn.domain.interactors.auth.password.reset.IRecoveryPasswordInteractor
import mob.exchange.tech.conn.domain.models.auth.password.reset.ResetCancel
import mob.exchange.tech.conn.domain.models.auth.password.reset.ResetEmailIsIncorrect
import mob.exchange.tech.conn.domain.models.auth.password.reset.ResetPasswordError
import mob.exchange.tech.conn.domain.models.auth.password.reset.ResetSuccess
import mob.exchange.tech.conn.ui.fragments.auth.BaseAuthViewModel
import mob.exchange.tech.conn.utils.ErrorWrapper

private const val ERROR_TAG = "RecoveryInputEmailViewModel"

class RecoveryInputEmailViewModel(
    val interactor: IRecoveryPasswordInteractor,
) : BaseAuthViewModel<RecoveryInputEmailState>() {

    fun setEmail(email: String) {
        state.value = RecoveryInputEmailState(
            inProgress = true
        )
        executeTask {
            state.value = when (val result = interactor.recovery(email)) {
                ResetSuccess -> RecoveryInputEmailState(goForward = true)
                ResetEmailIsIncorrect -> RecoveryInputEmailState(emailIsIncorrect = true)
                is ResetPasswordError -> {
                    // Only a non-null cause is reported to ErrorWrapper; the user sees the generic
                    // error either way.
                    result.e?.let { ErrorWrapper.onError(it, ERROR_TAG) }
                    RecoveryInputEmailState(error = true)
                }
                // A cancelled request yields a default state, which clears the spinner without an
                // error or navigation.
                ResetCancel -> RecoveryInputEmailState()
                else -> RecoveryInputEmailState(error = true)
            }
        }
    }

}
