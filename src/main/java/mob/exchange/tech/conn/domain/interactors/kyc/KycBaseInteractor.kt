/*
 * Resets a rejected KYC verification and refreshes the locally stored status. The reset is
 * attempted only when the cached verification is REJECTED or INFORMATION_REQUEST. After a
 * successful reset, the status is fetched again and written back into the KYC repository. The
 * method returns null when it succeeds or when there is nothing to reset, and otherwise returns
 * the repository's error.
 */
package mob.exchange.tech.conn.domain.interactors.kyc

import mob.exchange.tech.conn.data.repository.kyc.IKycRepository
import mob.exchange.tech.conn.data.repository.kyc.verification.IKycVerificationRepository
import mob.exchange.tech.conn.domain.models.common.base_result.BaseError
import mob.exchange.tech.conn.domain.models.kyc.KycBaseResult
import mob.exchange.tech.conn.domain.models.kyc.KycStatus
import mob.exchange.tech.conn.domain.models.kyc.KycVerification

open class KycBaseInteractor(
        private val kycRepository: IKycRepository,
        private val kycVerificationRepository: IKycVerificationRepository,
) {
    suspend fun resetRejectionStatus(): BaseError? {
        val verification = kycRepository.getVerification()
        return if (
                verification?.status == KycStatus.REJECTED
                || verification?.status == KycStatus.INFORMATION_REQUEST
        ) {
            val result = kycVerificationRepository.resetRejectedStatus()
            // Any value other than true, whether false or null, returns result.error, which may
            // itself be null.
            if (result.value != true) result.error
            else loadNewVerificationStatus()
        } else {
            null
        }
    }

    private suspend fun loadNewVerificationStatus(): BaseError? {
        val result = kycVerificationRepository.getKycStatus()
        result.value?.let {
            val status = KycStatus.mapKycStatus(it.status)
            // The reason falls back from requestReason to message and then to an empty string.
            val requestReason = it.requestReason ?: it.message ?: ""
            kycRepository.setVerification(KycVerification(status, requestReason))
        }
        // The error is returned even when a value was stored, so the caller sees whatever the
        // repository reported.
        return result.error
    }
}
