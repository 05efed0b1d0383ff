package mob.exchange.tech.conn.data.network.rest.dto.auth.login.request

/**
 * Body of the auth call; Gson writes the property names as they are.
 */
data class LoginRequest(
    val email: String,
    val password: String
)
