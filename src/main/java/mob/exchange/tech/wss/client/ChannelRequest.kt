/*
 * Serializes a channel-based request to JSON with Gson under the annotated keys; by default Gson
 * omits null fields such as an absent id or channel.
 */
package mob.exchange.tech.wss.client

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import mob.exchange.tech.wss.subscriptions.params.Params

data class ChannelRequest(
    @SerializedName("method") val method: String,
    @SerializedName("params") val params: Params?,
    @SerializedName("ch") val channel: String?,
    @SerializedName("id") val id: String? = null,
) {
    fun toJson(): String {
        return Gson().toJson(this) ?: ""
    }
}
