/*
 * One trade from a socket message, with Gson mapping its short keys; price and quantity are kept
 * as strings.
 */
package mob.exchange.tech.conn.data.network.sockets.dto.response.trade

import com.google.gson.annotations.SerializedName

class Trade(
    @SerializedName("t")
    val timestamp: Long,

    @SerializedName("i")
    val id: Long,

    @SerializedName("p")
    val price: String,

    @SerializedName("q")
    val quantity: String,

    @SerializedName("s")
    val side: String
) {
    /**
     * The text is built by hand because Trade is not a data class.
     */
    override fun toString(): String {
        return "Trade(timestamp=$timestamp, id='$id', price='$price', quantity='$quantity', side='$side')"
    }

}
