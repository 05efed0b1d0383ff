/*
 * Pairs a typed result with a nullable Error and a string id.
 */
package mob.exchange.tech.conn.data.network.sockets.dto.response

@Deprecated("Use SocketResponse.kt instead RPCResponse.kt")
data class RPCResponse<T> (
    val jsonrpc: String,
    val result: T,
    val error: Error?,
    val id: String
)
