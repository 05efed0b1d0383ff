/*
 * Gson maps the single-letter keys of a futures info socket message onto named fields, with prices
 * and rates as Doubles and both times as Longs.
 */
package mob.exchange.tech.conn.data.network.sockets.dto.response.futuresInfo

import com.google.gson.annotations.SerializedName

data class FuturesInfoWS(
    @SerializedName("c") val contractType: String,
    @SerializedName("m") val markPrice: Double,
    @SerializedName("i") val indexPrice: Double,
    @SerializedName("r") val fundingRate: Double,
    @SerializedName("o") val openInterest: Double,
    @SerializedName("T") val nextFundingTime: Long,
    @SerializedName("t") val timestamp: Long
)
