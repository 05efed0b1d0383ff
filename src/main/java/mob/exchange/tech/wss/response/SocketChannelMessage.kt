package mob.exchange.tech.wss.response

import com.google.gson.JsonElement

/**
 * Notification message for channel update message
 */
data class SocketChannelMessage(
    val channel: String,
    val data: JsonElement? = null,
    val snapshot: JsonElement? = null,
    val update: JsonElement? = null,
)
