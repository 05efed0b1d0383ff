package mob.exchange.tech.wss.response

import com.google.gson.JsonElement

/**
 * This is a simple response in case of success or failure
 */
data class SocketResponse(
    val id: String,
    val result: JsonElement? = null,
    val error: SocketError? = null
)
