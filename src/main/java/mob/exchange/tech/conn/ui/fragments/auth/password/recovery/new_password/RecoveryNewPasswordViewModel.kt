/*
 * Checks a password-recovery token and submits the new password, publishing each outcome as a new
 * RecoveryNewPasswordState on the inherited state. setToken must run before changePassword,
 * because changePassword sends whatever token is stored at that moment, together with the recovery
 * email read from the interactor when the view model is built.
 */
package mob.exchange.tech.conn.ui.fragments.auth.password.recovery.new_password

import com.auth0.android.jwt.JWT
import mob.exchange.tech.conn.domain.interactors.auth.password.reset.IRecoveryPasswordInteractor
import mob.exchange.tech.conn.domain.models.auth.password.reset.ResetCancel
import mob.exchange.tech.conn.domain.models.auth.password.reset.ResetPasswordError
import mob.exchange.tech.conn.domain.models.auth.password.reset.ResetPasswordIncorrect
import mob.exchange.tech.conn.domain.models.auth.password.reset.ResetSuccess
import mob.exchange.tech.conn.domain.models.auth.password.reset.ResetTokenExpired
import mob.exchange.tech.conn.ui.fragments.auth.BaseAuthViewModel
import mob.exchange.tech.conn.utils.ErrorWrapper

private const val ERROR_TAG = "RecoveryNewPasswordViewModel"

class RecoveryNewPasswordViewModel(
    private val interactor: IRecoveryPasswordInteractor
) : BaseAuthViewModel<RecoveryNewPasswordState>() {

    /**
     * Read once at construction. An empty value makes setToken treat every token as expired.
     */
    private val email = interactor.getRecoveryEmail()
    private var token: String = ""

    fun setToken(token: String) {
        if (this.token == token) return
        this.token = token
        // Starts as expired, so a token that fails to parse, or an empty email, leaves the screen
        // in the expired state.
        var tokenHasBeenExpired = true

        try {
            val jwt = JWT(token)
            if (email.isNotEmpty()) {
                // A missing expiry counts as 0 and so is expired. For example, an expiry of 1000
                // ms with a clock of 2000 ms gives expired.
                tokenHasBeenExpired = System.currentTimeMillis() > (jwt.expiresAt?.time ?: 0L)
            }
        } catch (e: Exception) {
            // ignore
        }

        val state = RecoveryNewPasswordState(tokenIsExpired = tokenHasBeenExpired)
        this.state.value = state
    }

    fun changePassword(newPassword: String) {
        currentJob?.cancel()
        // Replaces any earlier state with progress until the result below overwrites it.
        state.value = RecoveryNewPasswordState(inProgress = true)
        executeTask {
            state.value = when (val result = interactor.changePassword(email, newPassword, token)) {
                ResetSuccess -> {
                    // A logged-in user goes back to the previous screen. Otherwise the flow
                    // continues to login.
                    if (interactor.userIsLogged()) {
                        RecoveryNewPasswordState(goBackOnSuccess = true)
                    } else {
                        RecoveryNewPasswordState(goToLoginOnSuccess = true)
                    }
                }
                ResetPasswordIncorrect -> {
                    RecoveryNewPasswordState(passwordError = true)
                }
                ResetTokenExpired -> RecoveryNewPasswordState(tokenIsExpired = true)
                ResetCancel -> {
                    RecoveryNewPasswordState()
                }
                is ResetPasswordError -> {
                    result.e?.let { ErrorWrapper.onError(it, ERROR_TAG) }
                    RecoveryNewPasswordState(error = true)
                }
                else -> RecoveryNewPasswordState(error = true)
            }
        }
    }
}
