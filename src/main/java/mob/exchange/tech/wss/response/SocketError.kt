/*
 * Holds an error object from a socket reply, and all of its fields are optional.
 */
package mob.exchange.tech.wss.response

data class SocketError(
    val code: Int? = null,
    val message: String? = null,
    val description: String? = null
)
