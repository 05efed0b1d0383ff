/*
 * Gson request body that sends a mobile phone number and its country code for KYC saving.
 */
package mob.exchange.tech.conn.data.network.rest.dto.kyc.mobile

import com.google.gson.annotations.SerializedName

data class KycSaveMobileRequest (
    @SerializedName(value = "mobile_phone_country_code")
    val countryCode: String? = null,

    @SerializedName(value = "mobile_phone")
    val mobilePhone: String? = null
)
