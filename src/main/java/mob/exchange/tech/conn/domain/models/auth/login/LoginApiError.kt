/*
 * LoginApiResult failure with an optional cause and an optional message, both defaulting to null,
 * so either, both or neither may be set.
 */
package mob.exchange.tech.conn.domain.models.auth.login

data class LoginApiError(
    val error: Throwable? = null,
    val message: String? = null
) : LoginApiResult()
