package mob.exchange.tech.conn.data.network.rest.dto.kyc

/**
 * Error body of the KYC calls; the message is compared with known texts.
 */
data class KycErrorResponse(
    val code: Int? = null,
    val message: String? = null
)
