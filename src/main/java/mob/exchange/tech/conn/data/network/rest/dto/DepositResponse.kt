/*
 * Holds a deposit address and an optional payment_id, read by Gson.
 */
package mob.exchange.tech.conn.data.network.rest.dto

import com.google.gson.annotations.SerializedName

data class DepositResponse(
    var address: String,
    @SerializedName("payment_id") var paymentId: String?
)
