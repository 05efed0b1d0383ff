package mob.exchange.tech.conn.data.network.rest.dto.kyc

import com.google.gson.annotations.SerializedName

/**
 * status is mapped by KycStatus.mapKycStatus; requestReason is shown before message.
 */
data class KycStatusResponse(
    val status: String? = null,
    val message: String? = null,
    @SerializedName("request_reason") val requestReason: String? = null
)
