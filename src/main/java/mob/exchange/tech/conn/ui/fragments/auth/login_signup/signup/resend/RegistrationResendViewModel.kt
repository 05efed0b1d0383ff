/*
 * Runs the resend-verification-email screen. resend() asks the interactor to send the mail again
 * and, on success, starts a per-second countdown in the LiveData state that blocks further resends
 * until it reaches zero. Each update replaces the whole RegistrationResendState, so a flag such as
 * mailIsSent lasts only until the next emission. cancelTask() stops the running job and sets the
 * countdown to 0, which allows a resend again.
 */
package mob.exchange.tech.conn.ui.fragments.auth.login_signup.signup.resend

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import mob.exchange.tech.conn.domain.interactors.auth.signup.ISignUpInteractor
import mob.exchange.tech.conn.domain.models.auth.signup.SignUpCancelJob
import mob.exchange.tech.conn.domain.models.auth.signup.SignUpEmailIsSent
import mob.exchange.tech.conn.domain.models.auth.signup.SignUpError
import mob.exchange.tech.conn.ui.fragments.auth.BaseAuthViewModel
import mob.exchange.tech.conn.utils.ErrorWrapper

class RegistrationResendViewModel(
    private val interactor: ISignUpInteractor
) : BaseAuthViewModel<RegistrationResendState>() {

    /**
     * Named setEmailFn on the JVM because the email property's generated setter already has the
     * JVM signature setEmail(String).
     */
    @JvmName("setEmailFn") fun setEmail(value: String) { email = value }
    var email = ""

    private val state = MutableLiveData(RegistrationResendState())
    override fun getState(): MutableLiveData<RegistrationResendState> = state


    fun resend() {
        // A resend only goes ahead when the countdown is exactly 0. While the timer counts down
        // from 60, the call does nothing.
        if (getState().value?.countDown != 0) return
        getState().value = RegistrationResendState(inProgress = true)
        executeTask {
            when (val signUpResult = interactor.resendEmail(email)) {
                SignUpEmailIsSent -> {
                    getState().value = RegistrationResendState(mailIsSent = true)
                    startResendTimer()
                }
                SignUpCancelJob -> getState().value = RegistrationResendState()
                is SignUpError -> {
                    signUpResult.error?.let { ErrorWrapper.onError(it, ERROR_TAG) }
                    getState().value = RegistrationResendState(error = true)
                }
                else -> {}
            }
        }
    }


    override fun cancelTask() {
        getCurrentJob()?.cancel()
        getState().value = RegistrationResendState(countDown = 0)
    }

    private fun startResendTimer() {
        getCurrentJob()?.cancel()
        setCurrentJob(
            viewModelScope.launch {
                // Emits 61 states, from 60 down to 0, one second apart, so resend is allowed again
                // about 60 seconds after the mail is sent.
                for (i in RESEND_DELAY downTo 0) {
                    getState().value = RegistrationResendState(countDown = i)
                    delay(1000L)
                }
            })
    }
}

private const val RESEND_DELAY = 60

private const val ERROR_TAG = "RegistrationResendViewModel"
