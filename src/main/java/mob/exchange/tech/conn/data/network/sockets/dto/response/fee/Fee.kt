/*
 * Gson maps the snake_case fee fields for one symbol; both rates stay as unparsed strings.
 */
package mob.exchange.tech.conn.data.network.sockets.dto.response.fee

import com.google.gson.annotations.SerializedName

data class Fee (
    val symbol: String,
    @SerializedName("take_rate") val takeRate: String,
    @SerializedName("make_rate") val makeRate: String
)
