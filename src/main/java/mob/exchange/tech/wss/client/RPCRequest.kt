/*
 * Builds a JSON-RPC 2.0 request and serializes it with Gson under the annotated keys. Without an
 * explicit id, the first ten characters of a random UUID are used.
 */
package mob.exchange.tech.wss.client

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import java.util.UUID

import mob.exchange.tech.wss.subscriptions.params.Params

data class RPCRequest(
    @SerializedName("jsonrpc") val jsonrpc: String = "2.0",
    @SerializedName("method") var method: String,
    @SerializedName("params") var params: Params?,
    @SerializedName("id") var id: String? = UUID.randomUUID().toString().substring(0, 10)
) {
    fun toJson(): String {
        return Gson().toJson(this) ?: ""
    }
}
