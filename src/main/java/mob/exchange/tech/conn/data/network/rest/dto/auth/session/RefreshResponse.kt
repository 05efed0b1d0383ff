package mob.exchange.tech.conn.data.network.rest.dto.auth.session

/**
 * [RefreshResponse] - Auth response model
 *
 * @param access_token - The access token string
 * @param session - The session string
 */
data class RefreshResponse (
    val access_token: String,
    val session: String,
)
