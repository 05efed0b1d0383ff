package mob.exchange.tech.conn.data.network.rest.dto.auth.signup

/**
 * Asks for the confirmation mail to be sent again.
 */
data class ResendRequest(
    val email: String
)
