/*
 * Gson request body that carries the verification code for a KYC mobile number.
 */
package mob.exchange.tech.conn.data.network.rest.dto.kyc.mobile

import com.google.gson.annotations.SerializedName

data class KycVerifyMobileRequest (
    @SerializedName(value = "code")
    val code: String? = null
)
