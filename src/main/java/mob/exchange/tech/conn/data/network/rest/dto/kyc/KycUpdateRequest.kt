package mob.exchange.tech.conn.data.network.rest.dto.kyc

import com.google.gson.annotations.SerializedName

/**
 * Person and address fields sent together to the KYC update call; country and nationality are
 * two-letter codes.
 */
data class KycUpdateRequest(
    @SerializedName("address_1") val address1: String,
    @SerializedName("address_2") val address2: String,
    val city: String,
    val zip: String,
    val country: String,
    @SerializedName("first_name") val firstName: String,
    @SerializedName("last_name") val lastName: String,
    val birthday: String,
    val nationality: String
)
