package mob.exchange.tech.conn.data.network.rest.dto.auth.login.request

/**
 * Asks for a password reset mail to this address.
 */
data class ResetRequest(
    val email: String
)
