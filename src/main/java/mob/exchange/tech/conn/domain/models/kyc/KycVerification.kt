/*
 * Pairs a KYC status with a comment, defaulting to INIT and an empty comment.
 */
package mob.exchange.tech.conn.domain.models.kyc

data class KycVerification(
    val status: KycStatus = KycStatus.INIT,
    val comment: String = ""
)
