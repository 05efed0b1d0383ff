/*
 * Holds completion flags for the mobile, person, address and identity KYC steps, plus an optional
 * verification status.
 */
package mob.exchange.tech.conn.domain.models.kyc

data class KycProgressInfo(
    val mobile: Boolean = false,
    val person: Boolean = false,
    val address: Boolean = false,
    val identity: Boolean = false,
    val verificationStatus: KycStatus? = null,
)
