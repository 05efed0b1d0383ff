/*
 * Declares the sign-up operations, each a suspend call that reports its outcome as a
 * SignUpApiResult instead of throwing.
 */
package mob.exchange.tech.conn.data.repository.auth.signup

import mob.exchange.tech.conn.domain.models.auth.signup.SignUpApiResult

interface ISignupRepository{
    suspend fun signUp(email: String, password: String): SignUpApiResult
    suspend fun resendEmail(email: String): SignUpApiResult
    suspend fun confirmEmail(token: String): SignUpApiResult
}
