/*
 * Maps single-letter JSON keys to a candle's open, high, low, close, volumes and timestamp.
 */
package mob.exchange.tech.conn.data.network.sockets.dto.response.candle

import com.google.gson.annotations.SerializedName

/**
 * Prices and volumes stay strings and only timestamp is numeric; ChartData marks the type.
 */
data class Candle(
    @SerializedName("c") val close: String,
    @SerializedName("h") val max: String,
    @SerializedName("l") val min: String,
    @SerializedName("o") val open: String,
    @SerializedName("t") val timestamp: Long,
    @SerializedName("v") val volume: String,
    @SerializedName("q") val volumeQuote: String
) : ChartData
