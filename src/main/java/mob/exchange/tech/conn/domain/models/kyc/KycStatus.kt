/*
 * Maps raw status strings from a response onto a smaller set of KYC states, so several raw values
 * share one state.
 */
package mob.exchange.tech.conn.domain.models.kyc

private const val NOT_YET_STATUS = "not_yet"
private const val INITIAL_STATUS = "initial"
private const val INFORMATION_STATUS = "information_requested"
private const val REJECTED_STATUS = "rejected"
private const val VERIFIED_STATUS = "verified"
private const val PRE_APPROVED_STATUS = "preapproved"
private const val PENDING_STATUS = "pending"
private const val UNCLEAR_STATUS = "unclear"

enum class KycStatus {
    INIT,
    PENDING, // and preapproved and unclear
    INFORMATION_REQUEST,
    VERIFIED,
    REJECTED;

    companion object {
        /**
         * Null and unknown strings fall through to INIT, the same as "initial". "not_yet" is
         * treated as REJECTED. "preapproved" and "unclear" both map to PENDING.
         */
        fun mapKycStatus(responseStatus: String?): KycStatus {
            return when (responseStatus) {
                VERIFIED_STATUS -> VERIFIED
                PRE_APPROVED_STATUS, PENDING_STATUS, UNCLEAR_STATUS -> PENDING
                INFORMATION_STATUS -> INFORMATION_REQUEST
                NOT_YET_STATUS, REJECTED_STATUS -> REJECTED
                INITIAL_STATUS -> INIT
                else -> INIT
            }
        }
    }

}
