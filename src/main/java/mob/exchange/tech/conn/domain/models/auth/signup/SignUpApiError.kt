/*
 * A SignUpApiResult case carrying an optional throwable and message; both default to null, so it
 * can be built bare.
 */
package mob.exchange.tech.conn.domain.models.auth.signup

data class SignUpApiError(
    val error: Throwable? = null,
    val message: String? = null
): SignUpApiResult()
