/*
 * Gson maps the single-letter keys of a ticker message onto these string fields, and
 * Ticker.fromTickerWS later parses them into numbers and a formatted date.
 */
package mob.exchange.tech.conn.data.network.sockets.dto.response.trade

import com.google.gson.annotations.SerializedName

data class TickerWS(
    @SerializedName("a")
    var ask: String?,
    @SerializedName("b")
    var bid: String?,
    @SerializedName("c")
    var last: String?,
    @SerializedName("o")
    var open: String?,
    @SerializedName("l")
    var low: String,
    @SerializedName("h")
    var high: String,
    @SerializedName("v")
    var volume: String,
    @SerializedName("q")
    var volumeQuote: String,
    @SerializedName("t")
    var timestamp: Long,
)
