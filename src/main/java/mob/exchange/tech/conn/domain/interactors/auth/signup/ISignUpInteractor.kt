/*
 * Declares the suspending sign-up steps: registering with an email and password, resending the
 * confirmation email, and confirming an email with a token.
 */
package mob.exchange.tech.conn.domain.interactors.auth.signup

import mob.exchange.tech.conn.domain.models.auth.signup.SignUpConfirmResult
import mob.exchange.tech.conn.domain.models.auth.signup.SignUpResult

interface ISignUpInteractor {
    suspend fun signUp(email: String, password: String, confirmPassword: String): SignUpResult

    suspend fun resendEmail(email: String): SignUpResult

    /**
     * Returns a separate result type from the other two operations, because confirmation has its
     * own outcomes.
     */
    suspend fun confirmEmail(token: String): SignUpConfirmResult
}
