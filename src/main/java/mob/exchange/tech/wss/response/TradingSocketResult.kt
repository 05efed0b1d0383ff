/*
 * Holds one JSON-RPC message from the trading socket, where every field except jsonrpc is
 * optional.
 */
package mob.exchange.tech.wss.response

import com.google.gson.JsonElement

data class TradingSocketResult(
    val jsonrpc: String,
    val method: String? = null,
    val params: JsonElement? = null,
    val result: JsonElement? = null,
    val error: SocketError? = null,
    val id: String? = null
)
