/*
 * LoginResult failure with a nullable cause and message, each defaulting to null so callers may
 * pass either, both or neither.
 */
package mob.exchange.tech.conn.domain.models.auth.login

data class LoginError(
    val error: Throwable? = null,
    val message: String? = null
) : LoginResult()
