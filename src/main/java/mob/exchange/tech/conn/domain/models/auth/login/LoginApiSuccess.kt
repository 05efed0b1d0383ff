/*
 * LoginApiResult carrying non-null token and session strings; equality and copy cover both fields.
 */
package mob.exchange.tech.conn.domain.models.auth.login

data class LoginApiSuccess(
    val token: String,
    val session: String
) : LoginApiResult()
