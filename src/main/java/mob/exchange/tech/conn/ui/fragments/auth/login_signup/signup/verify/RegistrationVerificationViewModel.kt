/*
 * Drives email confirmation after sign-up and the login that follows it. verify confirms the token
 * and, on success, either keeps an existing session or logs in with the stored credentials; login
 * signs in with an access token. Each call first publishes a progress state, then runs its
 * interactor work inside executeTask and replaces state with one new RegistrationVerificationState
 * built from the result.
 */
package mob.exchange.tech.conn.ui.fragments.auth.login_signup.signup.verify

import mob.exchange.tech.conn.data.storage.hawk.Settings
import mob.exchange.tech.conn.domain.interactors.auth.login.ILoginInteractor
import mob.exchange.tech.conn.domain.interactors.auth.signup.ISignUpInteractor
import mob.exchange.tech.conn.domain.models.auth.login.CreateOtp
import mob.exchange.tech.conn.domain.models.auth.login.LoginCancelJob
import mob.exchange.tech.conn.domain.models.auth.login.LoginError
import mob.exchange.tech.conn.domain.models.auth.login.LoginSuccess
import mob.exchange.tech.conn.domain.models.auth.signup.EmailIsConfirmed
import mob.exchange.tech.conn.domain.models.auth.signup.EmailTokenIsExpired
import mob.exchange.tech.conn.domain.models.auth.signup.SignUpConfirmError
import mob.exchange.tech.conn.ui.fragments.auth.BaseAuthViewModel
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.ErrorWrapper

private const val ERROR_TAG = "RegistrationVerificationViewModel"

class RegistrationVerificationViewModel(val interactorSignUp: ISignUpInteractor,
                                        val interactorLogin: ILoginInteractor) : BaseAuthViewModel<RegistrationVerificationState>() {

    fun verify(token: String) {
        // The button spinner is published before the suspend work starts, and every other flag
        // resets to false.
        state.value = RegistrationVerificationState(buttonProgress = true)
        executeTask {
            state.value = when (val result = interactorSignUp.confirmEmail(token)) {
                EmailIsConfirmed -> {
                    AnalyticsManager.sendEvent(AnalyticsManager.Event.SuccessSignUp)
                    // On success the sign-up event is sent, and the login attempt runs in the same
                    // task so that the next screen is chosen here.
                    loginAfterVerification()
                }
                EmailTokenIsExpired -> RegistrationVerificationState(tokenIsExpired = true)
                is SignUpConfirmError -> {
                    // An error with no cause is not reported, but the error state is shown either
                    // way.
                    result.error?.let { ErrorWrapper.onError(it, ERROR_TAG) }
                    RegistrationVerificationState(error = true)
                }
                else -> RegistrationVerificationState()
            }
        }
    }

    fun login(accessToken: String) {
        state.value = RegistrationVerificationState(fullScreenProgress = true)
        executeTask {
            // LoginSuccess and LoginCancelJob republish the current state, which is still the
            // full-screen progress state set above; any other result keeps fullScreenProgress true
            // and adds error.
            state.value = when (val result = interactorLogin.loginWithApiKeys(accessToken)) {
                is LoginSuccess,
                LoginCancelJob -> state.value
                is LoginError -> {
                    result.error?.let { ErrorWrapper.onError(it, ERROR_TAG) }
                    RegistrationVerificationState(fullScreenProgress = true, error = true)
                }
                else -> RegistrationVerificationState(fullScreenProgress = true, error = true)
            }
        }
    }

    /**
     * A user who is already logged in gets only emailIsConfirmed. Otherwise the email and password
     * from Settings are used to log in, and every outcome keeps emailIsConfirmed true, adding
     * goToOtp for CreateOtp or goToLogin for any other result.
     */
    private suspend fun loginAfterVerification(): RegistrationVerificationState {
        return if (interactorLogin.userIsLogged()) {
            RegistrationVerificationState(emailIsConfirmed = true)
        } else {
            val email = Settings.getUserEmail()
            val password = Settings.getUserPassword()
            // login
            when (val result = interactorLogin.login(email, password)) {
                // twoFa
                is CreateOtp -> RegistrationVerificationState(emailIsConfirmed = true, goToOtp = true)
                is LoginError -> {
                    result.error?.let { ErrorWrapper.onError(it, ERROR_TAG) }
                    RegistrationVerificationState(emailIsConfirmed = true, goToLogin = true)
                }
                else -> RegistrationVerificationState(emailIsConfirmed = true, goToLogin = true)
            }
        }
    }
}
