package mob.exchange.tech.conn.data.network.rest.dto

import com.google.gson.annotations.SerializedName

/**
 * A spot order as the REST API gives it: the socket Order fields, with side, type and status kept
 * as their wire strings.
 */
data class ActiveOrdersResponse(
    val id: Long,
    @SerializedName("client_order_id") val clientOrderId: String,
    val symbol: String,
    val side: String,
    val status: String,
    val type: String,
    @SerializedName("time_in_force") val timeInForce: String? = null,
    val quantity: String,
    @SerializedName("quantity_cumulative") val cumQuantity: String,
    val price: String? = null,
    @SerializedName("stop_price") val stopPrice: String? = null,
    @SerializedName("post_only") val postOnly: Boolean = false,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("updated_at") val updatedAt: String
)
