/*
 * Holds one order-history entry from a REST response. Gson matches snake_case keys through
 * SerializedName and the other keys by property name.
 */
package mob.exchange.tech.conn.data.network.rest.dto

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.math.BigInteger

data class OrderHistoryResponse (
    val id: BigInteger,
    @SerializedName("client_order_id")
    val clientOrderId: String,
    @SerializedName("order_id")
    val orderId: BigInteger,
    val symbol: String,
    val side: String,
    val quantity: String,
    val price: String,
    val fee: String,
    val timestamp: String,
    @SerializedName("position_id")
    val positionId: Int?,
    val pnl: String?,
    val liquidation : Boolean?
) : Serializable
