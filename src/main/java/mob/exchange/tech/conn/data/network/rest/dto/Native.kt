/*
 * Holds one transaction record read from a REST response. Gson maps each snake_case JSON key to a
 * property through its SerializedName annotation.
 */
package mob.exchange.tech.conn.data.network.rest.dto

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * The JSON key tx_id becomes id. Amount is parsed as a Double while fee stays a String, and both
 * Date fields use whatever date handling the Gson instance has.
 */
data class Native(
    @SerializedName("tx_id")
    val id: String,
    @SerializedName("index")
    val index: String,
    @SerializedName("currency")
    val currency: String,
    @SerializedName("network_code")
    val networkCode: String?, // <nullable>
    @SerializedName("protocol_code")
    val protocolCode: String?, // <nullable>
    @SerializedName("amount")
    val amount: Double,
    @SerializedName("fee")
    val fee: String?,
    @SerializedName("created_at")
    val createdAt: Date,
    @SerializedName("updated_at")
    val updatedAt: Date,
    @SerializedName("hash")
    val hash: String?, // <nullable>
    @SerializedName("address")
    val address: String?,
    @SerializedName("payment_id")
    val paymentID: String?, // <nullable>
    @SerializedName("offchain_id")
    val offchainID: String?,
    @SerializedName("confirmations")
    val confirmations: Int?,
    @SerializedName("public_comment")
    val publicComment: String?, // <nullable>
    @SerializedName("error_code")
    val errorCode: String?, // <nullable>
    @SerializedName("senders")
    val senders: List<String>? // <nullable>
)
