/*
 * Contract for the KYC start flow: refresh is a suspend call, and progress info is observed
 * through LiveData.
 */
package mob.exchange.tech.conn.domain.interactors.kyc.start

import androidx.lifecycle.LiveData
import mob.exchange.tech.conn.domain.models.kyc.KycBaseResult
import mob.exchange.tech.conn.domain.models.kyc.KycProgressInfo

interface IKycStartInteractor {
    suspend fun refresh()
    fun getProgressInfo(): LiveData<KycBaseResult<KycProgressInfo>>
}
