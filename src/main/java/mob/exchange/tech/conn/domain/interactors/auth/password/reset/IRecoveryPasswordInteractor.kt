/*
 * Declares password recovery: login state, starting recovery by email, setting a new password with
 * a token, and reading back the recovery email.
 */
package mob.exchange.tech.conn.domain.interactors.auth.password.reset

import mob.exchange.tech.conn.domain.models.auth.password.reset.ResetPasswordResult

interface IRecoveryPasswordInteractor {

    fun userIsLogged(): Boolean

    /**
     * Try to recovery user with entered [email].
     */
    suspend fun recovery(email: String): ResetPasswordResult

    suspend fun changePassword(email: String, password: String, token: String): ResetPasswordResult

    fun getRecoveryEmail(): String
}
