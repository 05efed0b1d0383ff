/*
 * Holds one fiat-to-crypto order as Gson reads it from JSON, with each property keyed by the
 * snake_case name in its SerializedName. Amounts become BigDecimal and the three timestamps become
 * Date, so how they parse depends on the Gson instance that reads this.
 */
package mob.exchange.tech.conn.data.network.rest.dto

import com.google.gson.annotations.SerializedName
import java.math.BigDecimal
import java.util.Date

/**
 * Only providerName, txHash, deletedAt and paymentMethodType are declared nullable, but Gson sets
 * fields by reflection, so a missing key can still leave another property null.
 */
data class FiatToCrypto(
    @SerializedName("id")
    val id: Int,

    @SerializedName("provider_name")
    val providerName: String?,

    @SerializedName("order_type")
    val orderType: String,

    @SerializedName("source_currency")
    val sourceCurrency: String,

    @SerializedName("target_currency")
    val targetCurrency: String,

    @SerializedName("wallet_address")
    val walletAddress: String,

    @SerializedName("tx_hash")
    val txHash: String?,

    @SerializedName("target_amount")
    val targetAmount: BigDecimal,

    @SerializedName("source_amount")
    val sourceAmount: BigDecimal,

    @SerializedName("status")
    val status: String,

    @SerializedName("created_at")
    val createdAt: Date,

    @SerializedName("updated_at")
    val updatedAt: Date,

    @SerializedName("deleted_at")
    val deletedAt: Date?,

    @SerializedName("payment_method_type")
    val paymentMethodType: String?,
)
