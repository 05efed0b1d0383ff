package mob.exchange.tech.conn.data.network.rest.dto

import com.google.gson.annotations.SerializedName
import java.util.Date

data class TransactionHistoryResponse(
    @SerializedName("id")
    val id: String,
    @SerializedName("created_at")
    val createdAt: Date,
    @SerializedName("updated_at")
    val updatedAt: Date,
    @SerializedName("status")
    val status: String,
    @SerializedName("type")
    val type: String,
    @SerializedName("subtype")
    val subtype: String?,
    @SerializedName("native")
    val native: Native?,
    @SerializedName("meta")
    val meta: Meta?,
) {

    /**
     * These three accessors return null whenever native is null.
     */
    val currencyId: String?
        get() = native?.currency

    val address: String?
        get() = native?.address

    val amount: Double?
        get() = native?.amount
}
