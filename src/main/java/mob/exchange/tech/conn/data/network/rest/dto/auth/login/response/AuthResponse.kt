/*
 * Holds a login reply: access token, session, and an untyped issues value.
 */
package mob.exchange.tech.conn.data.network.rest.dto.auth.login.response

data class AuthResponse(
    val access_token: String,
    val session: String,
    val issues: Any?,
)
