/*
 * Contract for the KYC verification step. Suspend calls submit, fetch the status, and list or
 * download photos, while plain getters return cached per-step state and a LiveData update signal.
 */
package mob.exchange.tech.conn.domain.interactors.kyc.verification

import androidx.lifecycle.LiveData
import mob.exchange.tech.conn.data.network.rest.dto.kyc.identity.KycPhotoInfoList
import mob.exchange.tech.conn.domain.models.kyc.KycAddress
import mob.exchange.tech.conn.domain.models.kyc.KycBaseResult
import mob.exchange.tech.conn.domain.models.kyc.KycIdentity
import mob.exchange.tech.conn.domain.models.kyc.KycMobile
import mob.exchange.tech.conn.domain.models.kyc.KycPerson
import mob.exchange.tech.conn.domain.models.kyc.KycPhoto
import mob.exchange.tech.conn.domain.models.kyc.KycVerification

interface IKycVerificationInteractor {
    suspend fun submit(): KycBaseResult<Boolean>
    suspend fun getStatus(): KycBaseResult<KycVerification>
    fun addressPhotoIsAvailable(): Boolean
    fun getAddressPhotos(): ArrayList<KycPhoto>
    /**
     * The state getters return non-null models, so callers need no null checks.
     */
    fun getMobileState(): KycMobile
    fun getPersonState(): KycPerson
    fun getAddressState(): KycAddress
    fun getIdentityState(): KycIdentity
    fun getVerificationState(): KycVerification
    fun getUpdateListener(): LiveData<Unit>

    suspend fun getPhotoInfoListPhotos(): KycBaseResult<KycPhotoInfoList>
    /**
     * Returns only success or an error; its value carries no downloaded data.
     */
    suspend fun downloadPhoto(photo: KycPhoto): KycBaseResult<Unit>
}
