/*
 * Holds one transfer network of a currency as parsed by Gson from a REST response, with each JSON
 * key mapped to a property by SerializedName. Every property is nullable, so callers must handle
 * keys the response left out.
 */
package mob.exchange.tech.conn.data.network.rest.dto

import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

/**
 * All parameters have defaults, so Kotlin generates a no-argument constructor, and any key missing
 * from the JSON stays null. The payout fee is kept as a String, while the payout precision is a
 * BigDecimal.
 */
data class CurrencyNetwork(
    @SerializedName("network")
    val network: String? = null,
    @SerializedName("code")
    val code: String? = null,
    @SerializedName("network_name")
    val networkName: String? = null,
    @SerializedName("protocol")
    val networkProtocol: String? = null,
    @SerializedName("default")
    val isDefault: Boolean? = null,
    @SerializedName("payin_enabled")
    val payinEnabled: Boolean? = null,
    @SerializedName("payout_enabled")
    val payoutEnabled: Boolean? = null,
    @SerializedName("precision_payout")
    val precisionPayout: BigDecimal? = null,
    @SerializedName("payout_fee")
    val payoutFee: String? = null,
    @SerializedName("payout_is_payment_id")
    val isPayoutPaymentId: Boolean? = null,
    @SerializedName("payin_payment_id")
    val isPayinPaymentId: Boolean? = null,
    @SerializedName("address_regex")
    val addressRegex: String? = null,
    @SerializedName("contract_address")
    val contractAddress: String? = null,
    @SerializedName("is_multichain")
    val isMultichain: Boolean? = null,
)
