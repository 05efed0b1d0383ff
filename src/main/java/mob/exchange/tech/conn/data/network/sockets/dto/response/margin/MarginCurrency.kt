/*
 * One currency's margin balance and reserved amounts as strings, each defaulting to "0.0" so an
 * all-zero instance can be built.
 */
package mob.exchange.tech.conn.data.network.sockets.dto.response.margin

import com.google.gson.annotations.SerializedName

data class MarginCurrency(
    @SerializedName("margin_balance")
    val marginBalance: String = "0.0",
    @SerializedName("reserved_orders")
    val marginBalanceOrders: String = "0.0",
    @SerializedName("reserved_positions")
    val marginBalanceRequired: String = "0.0",
)
