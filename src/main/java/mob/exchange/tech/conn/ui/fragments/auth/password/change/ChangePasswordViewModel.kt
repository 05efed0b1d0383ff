/*
 * Turns a password-change request into ChangePasswordState updates. A progress state is posted at
 * once; executeTask then runs the interactor and maps its result to one final state.
 */
package mob.exchange.tech.conn.ui.fragments.auth.password.change

import mob.exchange.tech.conn.domain.interactors.auth.password.change.IChangePasswordInteractor
import mob.exchange.tech.conn.domain.models.auth.password.change.ChangeCancelled
import mob.exchange.tech.conn.domain.models.auth.password.change.ChangeError
import mob.exchange.tech.conn.domain.models.auth.password.change.ChangeSuccess
import mob.exchange.tech.conn.domain.models.auth.password.change.NewPasswordIncorrect
import mob.exchange.tech.conn.domain.models.auth.password.change.OldPasswordIncorrect
import mob.exchange.tech.conn.ui.fragments.auth.BaseAuthViewModel
import mob.exchange.tech.conn.utils.ErrorWrapper

class ChangePasswordViewModel(private val interactor: IChangePasswordInteractor) :
    BaseAuthViewModel<ChangePasswordState>() {

    fun changePassword(oldPassword: String, newPassword: String) {
        // Posted before the task starts so the button shows progress; every other flag defaults to
        // false.
        state.value = ChangePasswordState(progress = true)

        executeTask {
            val result = interactor.change(oldPassword, newPassword)

            // Each branch builds a fresh state whose progress defaults to false, which ends the
            // spinner. For example, OldPasswordIncorrect yields only oldPasswordError = true.
            // ChangeCancelled yields an all-default state, which clears progress without any
            // message.
            val newState: ChangePasswordState = when (result) {

                ChangeSuccess -> {
                    ChangePasswordState(success = true)
                }

                OldPasswordIncorrect -> {
                    ChangePasswordState(oldPasswordError = true)
                }

                NewPasswordIncorrect -> {
                    ChangePasswordState(newPasswordError = true)
                }

                ChangeCancelled -> {
                    ChangePasswordState()
                }

                is ChangeError -> {
                    // The cause, when present, goes to ErrorWrapper; the user sees only the
                    // generic error toast.
                    result.e?.let { ErrorWrapper.onError(it, "RecoveryInputEmailViewModel") }
                    ChangePasswordState(error = true)
                }
            }

            state.value = newState
        }
    }
}
