/*
 * Order placement params; Gson writes annotated fields under snake_case keys, and each instance
 * built without a client order id gets a freshly generated one. Stop price, expiry, time in force
 * and post-only default to null.
 */
package mob.exchange.tech.conn.data.network.sockets.dto.request.order

import com.google.gson.annotations.SerializedName
import java.util.UUID
import mob.exchange.tech.conn.data.network.sockets.dto.response.order.Order
import mob.exchange.tech.wss.subscriptions.params.Params

class OrderParams(
    @SerializedName("client_order_id")
    val clientOrderId: String = generateOrderId(),
    val symbol: String,
    val side: Order.Side,
    val price: Double?,
    val quantity: Double,
    val type: Order.Type?,
    @SerializedName("time_in_force")
    val timeInForce: Order.TimeInForce? = null,
    @SerializedName("expire_time")
    val expireTime: String? = null,
    @SerializedName("stop_price")
    val stopPrice: Double? = null,
    @SerializedName("post_only")
    val postOnly: Boolean? = null
) : Params {

    companion object {
        // Fixed prefix followed by the first 24 characters of a random UUID
        fun generateOrderId(): String {
            // The cut keeps the hyphens at indexes 8, 13, 18 and 23, so ids total 32 characters.
            val name = UUID.randomUUID().toString().substring(0, 24)
            return "ref5Fgs7$name"
        }
    }
}
