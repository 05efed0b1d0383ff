/*
 * Runs the login screen's two sign-in paths and turns each interactor result into a LoginState for
 * the screen. Each path first sets an in-progress state, then calls the interactor inside
 * executeTask and maps the result to a new state. The new state's flags tell the screen what to
 * show or where to go next. Failures are reported to ErrorWrapper before the error state is set.
 */
package mob.exchange.tech.conn.ui.fragments.auth.login_signup.login

import mob.exchange.tech.conn.domain.interactors.auth.login.ILoginInteractor
import mob.exchange.tech.conn.domain.models.auth.login.CreateOtp
import mob.exchange.tech.conn.domain.models.auth.login.EmailIsIncorrect
import mob.exchange.tech.conn.domain.models.auth.login.EmailNotConfirmed
import mob.exchange.tech.conn.domain.models.auth.login.EmailOrPasswordIsIncorrect
import mob.exchange.tech.conn.domain.models.auth.login.LoginCancelJob
import mob.exchange.tech.conn.domain.models.auth.login.LoginError
import mob.exchange.tech.conn.domain.models.auth.login.LoginSuccess
import mob.exchange.tech.conn.domain.models.auth.login.OtpIsRequired
import mob.exchange.tech.conn.domain.models.auth.login.PasswordIsIncorrect
import mob.exchange.tech.conn.ui.fragments.auth.BaseAuthViewModel
import mob.exchange.tech.conn.utils.ErrorWrapper

/**
 * Every failure this class reports to ErrorWrapper carries this tag.
 */
private const val ERROR_TAG = "LoginError"
class LoginViewModel(
    private val interactor: ILoginInteractor
): BaseAuthViewModel<LoginState>() {

    /**
     * Each state set here keeps the entered email and password, so the form can be filled again
     * after any outcome.
     */
    fun login(email: String, password: String) {
        state.value = LoginState(
            email = email,
            password = password,
            inProgress = true,
        )

        executeTask {
            val result = interactor.login(email, password)

            when (result) {
                is LoginCancelJob -> state.value = LoginState(email, password)
                // All three credential errors map to the same dataIsInvalid flag, so the screen
                // cannot tell them apart.
                EmailIsIncorrect, PasswordIsIncorrect, EmailOrPasswordIsIncorrect ->
                    state.value = LoginState(email, password, dataIsInvalid = true)

                OtpIsRequired -> state.value = LoginState(email, password, goToOtp = true)
                is CreateOtp -> state.value = LoginState(
                    email,
                    password,
                    goToOtpCreation = true
                )

                EmailNotConfirmed ->
                    state.value = LoginState(email, password, goToEmailConfirmation = true)

                is LoginError -> {
                    // If the error is null, an empty Throwable is reported in its place, so the
                    // failure is still logged.
                    ErrorWrapper.onError(result.error ?: Throwable(), ERROR_TAG)
                    state.value = LoginState(email, password, error = true)
                }

                else -> {}
            }
        }
    }

    /**
     * This path builds its states without email or password.
     */
    fun login(accessToken: String) {
        state.value = LoginState(inProgress = true)
        executeTask {
            val result = interactor.loginWithApiKeys(accessToken)
            // The when is an expression, and also writes its result once. For success, the branch
            // returns state.value, so the in-progress state set above is written again.
            when (result) {
                // Success and cancellation re-emit the current state
                is LoginSuccess, LoginCancelJob -> state.value
                is LoginError -> {
                    // Unlike the credential path, a null error is not reported here.
                    result.error?.let {
                        ErrorWrapper.onError(it, ERROR_TAG)
                    }
                    LoginState(error = true)
                }

                else -> LoginState(error = true)
            }.also { state.value = it }
        }
    }
}
