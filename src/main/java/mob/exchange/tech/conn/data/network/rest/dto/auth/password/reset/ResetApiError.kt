/*
 * Password-reset failure result; both fields are optional, and message falls back to "Error" when
 * omitted.
 */
package mob.exchange.tech.conn.data.network.rest.dto.auth.password.reset

data class ResetApiError(
    val e: Throwable? = null,
    val message: String? = "Error"
) : ResetPasswordApiResult()
