/*
 * Summarises a JSON element for logs as "null" or "...", hiding its content.
 */
package mob.exchange.tech.wss.ext

import com.google.gson.JsonElement

fun JsonElement?.toShortStr(): String {
    return if (this == null || isJsonNull) "null" else "..."
}
