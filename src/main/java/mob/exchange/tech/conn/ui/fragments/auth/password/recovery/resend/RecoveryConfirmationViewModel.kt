/*
 * Resends the password-recovery email to the address taken from the interactor. After a successful
 * send, it drives a 60-second countdown through the inherited state. The fragment reads email
 * directly to fill its view.
 */
package mob.exchange.tech.conn.ui.fragments.auth.password.recovery.resend

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import mob.exchange.tech.conn.domain.interactors.auth.password.reset.IRecoveryPasswordInteractor
import mob.exchange.tech.conn.domain.models.auth.password.reset.ResetCancel
import mob.exchange.tech.conn.domain.models.auth.password.reset.ResetPasswordError
import mob.exchange.tech.conn.domain.models.auth.password.reset.ResetSuccess
import mob.exchange.tech.conn.ui.fragments.auth.BaseAuthViewModel
import mob.exchange.tech.conn.utils.ErrorWrapper

class RecoveryConfirmationViewModel(
    val interactor: IRecoveryPasswordInteractor
) : BaseAuthViewModel<RecoveryResendState>() {

    val email = interactor.getRecoveryEmail()

    fun resend() {
        state.value = RecoveryResendState(inProgress = true)
        executeTask {
            state.value = when (val result = interactor.recovery(email)) {
                ResetSuccess -> {
                    startResendTimer()
                    // Shows 60 at once. The timer then posts 59 down to 0, one value per second,
                    // so 0 arrives about 60 s later.
                    RecoveryResendState(countDown = 60)
                }
                is ResetPasswordError -> {
                    // Only errors that carry an exception are reported, but either way the screen
                    // gets an error state.
                    result.e?.let { ErrorWrapper.onError(it, "RecoveryConfirmationViewModel") }
                    RecoveryResendState(error = true)
                }
                ResetCancel -> {
                    RecoveryResendState()
                }
                else -> RecoveryResendState(error = true)
            }
        }
    }

    private fun startResendTimer() {
        currentJob?.cancel()
        // Stored in currentJob, so cancelling that job, or starting another timer, stops this
        // countdown.
        currentJob = viewModelScope.launch {
            for (i in 59 downTo 0) {
                delay(1000)
                state.value = RecoveryResendState(countDown = i)
            }
        }
    }

}
