/*
 * Runs the email-token confirmation step of OTP creation. verifyEmail first publishes an
 * in-progress state, then runs the interactor's confirmCreateOtp inside executeTask and replaces
 * the state with the outcome. The email shown to the view is read once from the interactor when
 * the view model is built.
 */
package mob.exchange.tech.conn.ui.fragments.auth.otp.create.verification

import mob.exchange.tech.conn.domain.interactors.auth.otp.IOtpInteractor
import mob.exchange.tech.conn.ui.fragments.auth.BaseAuthViewModel
import mob.exchange.tech.conn.utils.ErrorWrapper

private const val ERROR_TAG = "OtpVerificationViewModel"

class OtpVerificationViewModel(
        private val interactor: IOtpInteractor
) : BaseAuthViewModel<OtpVerificationState>() {

    /**
     * The property email already produces a JVM getter named getEmail, so this function needs a
     * different JVM name to avoid a clash.
     */
    @JvmName("getEmailFn") fun getEmail() = email
    val email = interactor.getUserEmail()

    fun verifyEmail(emailToken: String) {
        // Replacing the whole state drops any earlier error or success flag before the request
        // runs.
        state.value = OtpVerificationState(
                inProgress = true
        )
        executeTask {
            val result = interactor.confirmCreateOtp(emailToken)

            // A non-null result of false is a wrong token, not a failure: error is set and
            // success stays false.
            result.result?.let {
                state.value = OtpVerificationState(
                        error = !it,
                        success = it
                )
            }

            // If both result and error are set, this block runs last, so the error state wins.
            result.error?.let { throwable ->
                ErrorWrapper.onError(throwable, ERROR_TAG)

                state.value = OtpVerificationState(
                        error = true
                )
            }
        }
    }
}
