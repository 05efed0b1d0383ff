/*
 * Models a socket notification as a required method name with optional raw JSON params.
 */
package mob.exchange.tech.wss.response

import com.google.gson.JsonElement

data class SocketNotification(
    val method: String,
    val params: JsonElement? = null
)
