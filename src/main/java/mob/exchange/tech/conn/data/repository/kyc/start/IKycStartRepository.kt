/*
 * Declares three suspend calls: creating a KYC record, fetching its field definitions, and
 * fetching its status, each wrapped in a result object.
 */
package mob.exchange.tech.conn.data.repository.kyc.start

import mob.exchange.tech.conn.data.network.rest.dto.kyc.KycFieldsResponse
import mob.exchange.tech.conn.data.network.rest.dto.kyc.KycStatusResponse
import mob.exchange.tech.conn.domain.models.common.base_result.BaseCoroutineResult

interface IKycStartRepository {
    suspend fun createKyc(): BaseCoroutineResult<Boolean>
    suspend fun getKycFields(): BaseCoroutineResult<KycFieldsResponse>
    suspend fun getKycStatus(): BaseCoroutineResult<KycStatusResponse>
}
