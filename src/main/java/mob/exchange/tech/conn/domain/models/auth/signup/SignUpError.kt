/*
 * A SignUpResult case holding an optional throwable and message; unlike ResetPasswordError, the
 * message defaults to null.
 */
package mob.exchange.tech.conn.domain.models.auth.signup

data class SignUpError(
    val error: Throwable? = null,
    val message: String? = null
): SignUpResult()
