/*
 * Data model that holds one address string for KYC creation.
 */
package mob.exchange.tech.conn.data.network.rest.dto.kyc

/**
 * Leaving out address_1 gives an empty string, not null.
 */
data class KycCreateRequest(
    val address_1: String = "",
)
