package mob.exchange.tech.wss.response

import com.google.gson.JsonElement

/**
 * Use json for parsing nested objects and then to parse them separately.
 * Any json element can be JsonNull instance that represents a JSON 'null'.
 */
data class PublicSocketResult(
    val ch: String? = null,
    val data: JsonElement? = null,
    val snapshot: JsonElement? = null,
    val update: JsonElement? = null,
    val result: JsonElement? = null,
    val error: SocketError? = null,
    val id: String? = null,
)
