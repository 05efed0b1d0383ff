package mob.exchange.tech.wss.ext

import com.google.gson.JsonElement

/**
 * Plain-function form of JsonElement?.toShortStr.
 */
fun toShortStr(element: JsonElement?): String = element.toShortStr()
