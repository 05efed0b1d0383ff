/*
 * Password-change failure result; both fields are optional, and message falls back to "Error" when
 * omitted.
 */
package mob.exchange.tech.conn.data.network.rest.dto.auth.password.change

data class ChangeApiError(
    val e: Throwable? = null,
    val message: String? = "Error"
) : ChangePasswordApiResult()
