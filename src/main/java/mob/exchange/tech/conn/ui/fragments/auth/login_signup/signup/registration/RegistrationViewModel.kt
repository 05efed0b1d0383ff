/*
 * Drives the registration screen's state through two paths. signUp sends an email and password to
 * the sign-up interactor, and login sends an access token to the login interactor. Each path first
 * publishes an in-progress state, then inside executeTask replaces it with a new RegistrationState
 * chosen from the interactor's result. Both write to the one state held by BaseAuthViewModel, so
 * the latest call's result overwrites what an earlier call left.
 */
package mob.exchange.tech.conn.ui.fragments.auth.login_signup.signup.registration

import mob.exchange.tech.conn.domain.interactors.auth.login.ILoginInteractor
import mob.exchange.tech.conn.domain.interactors.auth.signup.ISignUpInteractor
import mob.exchange.tech.conn.domain.models.auth.login.LoginCancelJob
import mob.exchange.tech.conn.domain.models.auth.login.LoginError
import mob.exchange.tech.conn.domain.models.auth.login.LoginSuccess
import mob.exchange.tech.conn.domain.models.auth.signup.SignUpCancelJob
import mob.exchange.tech.conn.domain.models.auth.signup.SignUpEmailIsIncorrect
import mob.exchange.tech.conn.domain.models.auth.signup.SignUpEmailIsSent
import mob.exchange.tech.conn.domain.models.auth.signup.SignUpError
import mob.exchange.tech.conn.domain.models.auth.signup.SignUpOtpCreationIsRequired
import mob.exchange.tech.conn.domain.models.auth.signup.SignUpOtpIsRequired
import mob.exchange.tech.conn.ui.fragments.auth.BaseAuthViewModel
import mob.exchange.tech.conn.utils.ErrorWrapper

private const val ERROR_TAG = "RegistrationViewModel"

class RegistrationViewModel(
    private val interactor: ISignUpInteractor,    private val loginInteractor: ILoginInteractor
) : BaseAuthViewModel<RegistrationState>() {

    fun signUp(email: String, password: String) {
        // Email and password go into every state built here; the result branches below do not pass
        // inProgress, so each of them replaces this in-progress state.
        state.value = RegistrationState(email, password, inProgress = true)

        executeTask {
            // The password is passed as both the second and third argument. Each known result sets
            // one navigation or error flag, and any unmatched result falls to the error state.
            state.value = when (val result = interactor.signUp(email, password, password)) {
                SignUpEmailIsSent -> RegistrationState(email, password, goToConfirmation = true)
                SignUpEmailIsIncorrect -> RegistrationState(email, password, emailIsIncorrect = true)
                is SignUpOtpIsRequired -> RegistrationState(email, password, goToOtpInput = true)
                is SignUpOtpCreationIsRequired -> RegistrationState(email, password, goToOtpCreation = true)
                is SignUpError -> {
                    // Only a non-null error is reported to ErrorWrapper under ERROR_TAG; error =
                    // true is set either way.
                    result.error.takeIf { it != null }?.run { ErrorWrapper.onError(this, ERROR_TAG) }
                    RegistrationState(email, password, error = true)
                }
                // Cancellation sets no flag, which clears the in-progress state.
                SignUpCancelJob -> RegistrationState(email, password)
                else -> RegistrationState(email, password, error = true)
            }
        }
    }

    fun login(accessToken: String) {
        // Unlike signUp, this state carries no email or password.
        state.value = RegistrationState(inProgress = true)

        executeTask {
            state.value = when (val result = loginInteractor.loginWithApiKeys(accessToken)) {
                // Success and cancellation keep the current state
                is LoginSuccess, LoginCancelJob -> state.value
                is LoginError -> {
                    result.error.takeIf { it != null }?.run { ErrorWrapper.onError(this, ERROR_TAG) }
                    RegistrationState(error = true)
                }
                else -> RegistrationState(error = true)
            }
        }
    }
}
