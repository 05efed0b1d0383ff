/*
 * Holds one instant exchange record as Gson reads it from a REST response, mapping each snake_case
 * JSON key to a Kotlin property through @SerializedName. Amounts, fees, the exchange rate and the
 * timestamps stay strings, so callers must parse them before using them as numbers or dates.
 */
package mob.exchange.tech.conn.data.network.rest.dto

import com.google.gson.annotations.SerializedName

/**
 * Every one of the twenty-two properties is nullable, so a key missing from the JSON can arrive as
 * null and readers must null-check each field.
 */
data class InstantExchange(
    @SerializedName("id")
    val id: Long?,
    @SerializedName("exchange_tx_id")
    val exchangeTxId: String?,
    @SerializedName("bank_payout_tx_id")
    val bankPayoutTxId: String?,
    @SerializedName("from_currency")
    val fromCurrency: String?,
    @SerializedName("to_currency")
    val toCurrency: String?,
    @SerializedName("from_amount")
    val fromAmount: String?,
    @SerializedName("to_amount")
    val toAmount: String?,
    @SerializedName("exchange_fee")
    val exchangeFee: String?,
    @SerializedName("bank_fee")
    val bankFee: String?,
    @SerializedName("network_fee")
    val networkFee: String?,
    @SerializedName("broker_fee")
    val brokerFee: String?,
    @SerializedName("from_address")
    val fromAddress: String?,
    @SerializedName("to_address")
    val toAddress: String?,
    @SerializedName("exchange_rate")
    val exchangeRate: String?,
    @SerializedName("payin_hash")
    val payinHash: String?,
    @SerializedName("payout_hash")
    val payoutHash: String?,
    @SerializedName("payin_offchain_id")
    val payinOffchainId: String?,
    @SerializedName("payout_offchain_id")
    val payoutOffchainId: String?,
    @SerializedName("is_offchain")
    val isOffchain: Boolean?,
    @SerializedName("created_at")
    val createdAt: String?,
    @SerializedName("updated_at")
    val updatedAt: String?,
    @SerializedName("type")
    val type: String?
)
