/*
 * Runs the OTP login step: login publishes an in-progress state, then inside executeTask calls the
 * interactor and replaces the state according to the returned LoginResult.
 */
package mob.exchange.tech.conn.ui.fragments.auth.otp.login

import mob.exchange.tech.conn.domain.interactors.auth.login.ILoginInteractor
import mob.exchange.tech.conn.domain.models.auth.login.LoginError
import mob.exchange.tech.conn.domain.models.auth.login.LoginResult
import mob.exchange.tech.conn.domain.models.auth.login.LoginSuccess
import mob.exchange.tech.conn.domain.models.auth.login.OtpIsInvalid
import mob.exchange.tech.conn.ui.fragments.auth.BaseAuthViewModel
import mob.exchange.tech.conn.utils.ErrorWrapper

private const val ERROR_TAG = "LoginError"

class LoginOtpViewModel(
    private val interactor: ILoginInteractor
) : BaseAuthViewModel<LoginOtpState>() {

    fun login(email: String, password: String, otp: String) {

        state.value = LoginOtpState(otp, true)

        executeTask {
            // Success keeps the in-progress state set just above; an invalid code or any other
            // outcome builds a fresh state, so inProgress drops back to false.
            state.value =
                when (val response: LoginResult = interactor.login(email, password, otp)) {
                    is LoginSuccess -> state.value
                    is OtpIsInvalid -> LoginOtpState(otp = otp, otpIsIncorrect = true)
                    else -> {
                        (response as? LoginError)?.let {
                            // Only LoginError results are reported; when the error is null an
                            // empty Throwable is passed in its place, so reporting still gets a
                            // value.
                            ErrorWrapper.onError(
                                it.error ?: Throwable(),
                                ERROR_TAG
                            )
                        }
                        LoginOtpState(otp = otp, error = true)
                    }
                }
        }
    }
}
