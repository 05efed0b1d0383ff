/*
 * Declares three suspending KYC operations: clearing a rejected status, submitting for
 * verification and reading the current status, each returned as a KycBaseResult.
 */
package mob.exchange.tech.conn.data.repository.kyc.verification

import mob.exchange.tech.conn.data.network.rest.dto.kyc.KycStatusResponse
import mob.exchange.tech.conn.domain.models.kyc.KycBaseResult

interface IKycVerificationRepository {

	suspend fun resetRejectedStatus(): KycBaseResult<Boolean>

	suspend fun submit(): KycBaseResult<Boolean>

	suspend fun getKycStatus(): KycBaseResult<KycStatusResponse>
}
