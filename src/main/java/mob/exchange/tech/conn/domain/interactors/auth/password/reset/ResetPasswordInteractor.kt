/*
 * Handles password recovery in two steps. recovery validates the email, asks the repository to
 * start recovery and, on success, saves the email in Settings so getRecoveryEmail can return it
 * later. changePassword validates the new password and token, then asks the repository to set the
 * password. Repository responses become ResetPasswordResult values.
 */
package mob.exchange.tech.conn.domain.interactors.auth.password.reset

import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.data.network.rest.dto.auth.password.reset.ResetApiCancel
import mob.exchange.tech.conn.data.network.rest.dto.auth.password.reset.ResetApiError
import mob.exchange.tech.conn.data.network.rest.dto.auth.password.reset.ResetApiSuccess
import mob.exchange.tech.conn.data.network.rest.dto.auth.password.reset.ResetApiTokenExpired
import mob.exchange.tech.conn.data.repository.auth.password.IPasswordRepository
import mob.exchange.tech.conn.data.storage.hawk.Settings
import mob.exchange.tech.conn.domain.models.auth.password.reset.ResetCancel
import mob.exchange.tech.conn.domain.models.auth.password.reset.ResetEmailIsIncorrect
import mob.exchange.tech.conn.domain.models.auth.password.reset.ResetPasswordError
import mob.exchange.tech.conn.domain.models.auth.password.reset.ResetPasswordIncorrect
import mob.exchange.tech.conn.domain.models.auth.password.reset.ResetPasswordResult
import mob.exchange.tech.conn.domain.models.auth.password.reset.ResetSuccess
import mob.exchange.tech.conn.domain.models.auth.password.reset.ResetTokenExpired
import mob.exchange.tech.conn.utils.verifyEmail
import mob.exchange.tech.conn.utils.verifySignupPassword

class ResetPasswordInteractor(
    private val repository: IPasswordRepository
) : IRecoveryPasswordInteractor {

    override fun userIsLogged(): Boolean {
        // Returns false when either the outer or the inner value is null.
        return RXCache.isLogined().value?.value ?: false
    }

    override suspend fun recovery(email: String): ResetPasswordResult {

        if (!verifyEmail(email)) return ResetEmailIsIncorrect

        // Any response not listed, such as ResetApiTokenExpired, falls to the else branch and
        // becomes a ResetPasswordError built with its default arguments.
        return when (val response = repository.recoveryPassword(email)) {
            is ResetApiSuccess -> {
                // The email is saved only on success, so a failed or cancelled request leaves any
                // previously saved email in place.
                Settings.saveResetEmail(email)
                ResetSuccess
            }
            is ResetApiCancel -> ResetCancel
            is ResetApiError -> ResetPasswordError(message = response.message, e = response.e)
            else -> ResetPasswordError()
        }
    }

    /**
     * This try to change password by token.
     */
    override suspend fun changePassword(
        email: String,
        password: String,
        token: String
    ): ResetPasswordResult {

        // The password is checked before the token, so an invalid password is reported even when
        // the token is empty.
        if (!verifySignupPassword(password)) return ResetPasswordIncorrect

        // An empty token is reported as expired without calling the repository.
        if (token.isEmpty()) return ResetTokenExpired

        return when (val response = repository.setPassword(token, password)) {
            is ResetApiSuccess -> ResetSuccess
            is ResetApiTokenExpired -> ResetTokenExpired
            is ResetApiError -> ResetPasswordError(message = response.message, e = response.e)
            is ResetApiCancel -> ResetCancel
        }
    }

    /**
     * Returns the email that recovery last saved on success.
     */
    override fun getRecoveryEmail(): String = Settings.getResetEmail()
}
