/*
 * Describes one currency from a REST response, with Gson filling each property from the snake_case
 * JSON key in its SerializedName annotation. Most flags and precisions are nullable, while id,
 * fullName, payoutFee, payinEnabled and payinPaymentId have non-null defaults. The derived
 * shortName stays empty until mapCurrencyName runs after parsing and passes id through
 * CurrencyMapper.
 */
package mob.exchange.tech.conn.data.network.rest.dto

import com.google.gson.annotations.SerializedName
import mob.exchange.tech.conn.domain.common.CurrencyMapper

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor; when Gson uses
 * it, keys absent from the JSON keep these defaults.
 */
data class CurrencyResponse(
    @SerializedName("id") var id: String = "",
    @SerializedName("account_top_order") val accountTopOrder: Int? = null,
    @SerializedName("payout_enabled") val payoutEnabled: Boolean? = null,
    @SerializedName("precision_transfer") val precisionTransfer: Double? = null,
    @SerializedName("sign") val sign: String? = null,
    @SerializedName("payout_fee") val payoutFee: Double = 0.0,
    @SerializedName("is_instruments_stable") val isInstrumentsStable: Boolean? = null,
    @SerializedName("delisted") val delisted: Boolean? = null,
    @SerializedName("payin_enabled") val payinEnabled: Boolean  = false,
    @SerializedName("crypto_payment_id_name") val cryptoPaymentIdName: String? = null,
    @SerializedName("crypto") val crypto: Boolean? = null,
    @SerializedName("transfer_enabled") val transferEnabled: Boolean? = null,
    @SerializedName("qr_prefix") val qrPrefix: String? = null,
    @SerializedName("precision_payout") val precisionPayout: Double? = null,
    @SerializedName("high_processing_time") val highProcessingTime: String? = null,
    @SerializedName("full_name") val fullName: String = "",
    @SerializedName("avg_processing_time") val avgProcessingTime: String? = null,
    @SerializedName("crypto_explorer") val cryptoExplorer: String? = null,
    @SerializedName("crypto_type") val cryptoType: String? = null,
    @SerializedName("payout_is_payment_id") val payoutIsPaymentId: Boolean? = null,
    @SerializedName("payin_payment_id") val payinPaymentId: Boolean = false,
    @SerializedName("payin_confirmations") val payinConfirmations: Int? = null,
    @SerializedName("low_processing_time") val lowProcessingTime: String? = null,
    @SerializedName("category") val category: String? = null,
    @SerializedName("token_family") val tokenFamily: String? = null,
    @SerializedName("networks") val networks: List<CurrencyNetwork>? = null
) {
    fun mapCurrencyName() {
        shortName = CurrencyMapper.map(id)
    }

    // Declared in the body, so equals, hashCode, toString and copy ignore it; two responses
    // differing only here compare equal.
    var shortName: String  = ""
}
