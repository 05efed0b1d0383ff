/*
 * JSON-RPC style message with a method name, typed params and a string id, mapped by Gson field
 * names.
 */
package mob.exchange.tech.conn.data.network.sockets.dto.response

import com.google.gson.annotations.SerializedName

/**
 * jsonrpc defaults to "2.0", so callers only supply method, params and id.
 */
@Deprecated("Use SocketNotification.kt instead RPCNotification.kt")
data class RPCNotification<T> (
    @SerializedName("jsonrpc") val jsonrpc: String = "2.0",
    @SerializedName("method") var method: String,
    @SerializedName("params") var params: T,
    @SerializedName("id") var id: String
)
