package mob.exchange.tech.conn.data.network.rest.dto.auth.session

/**
 * [RefreshRequest] - Auth refresh request model
 *
 * @param session - The session string
 */
data class RefreshRequest(
    val session: String,
)
