package mob.exchange.tech.conn.utils

/**
 * An error response body of the REST API: {"error": {"code", "message", "description"}}.
 */
data class InternalError(
    val error: Error
)
