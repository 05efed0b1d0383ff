/*
 * Serves the KYC verification step by forwarding to three repositories: verificationRepository for
 * submitting and status, identityRepository for photo listing and downloads, and kycRepository as
 * a shared cache of per-step state. getStatus maps the raw status into a KycVerification and
 * caches it, so later getVerificationState calls return it. The state getters substitute a default
 * model when the cache holds none. downloadPhoto writes its outcome into the caller's KycPhoto
 * instead of returning data.
 */
package mob.exchange.tech.conn.domain.interactors.kyc.verification

import androidx.lifecycle.LiveData
import mob.exchange.tech.conn.data.network.rest.dto.kyc.identity.KycPhotoInfo
import mob.exchange.tech.conn.data.network.rest.dto.kyc.identity.KycPhotoInfoList
import mob.exchange.tech.conn.data.repository.kyc.IKycRepository
import mob.exchange.tech.conn.data.repository.kyc.identity.IKycPhotoRepository
import mob.exchange.tech.conn.data.repository.kyc.verification.IKycVerificationRepository
import mob.exchange.tech.conn.domain.models.kyc.KycAddress
import mob.exchange.tech.conn.domain.models.kyc.KycBaseResult
import mob.exchange.tech.conn.domain.models.kyc.KycIdentity
import mob.exchange.tech.conn.domain.models.kyc.KycMobile
import mob.exchange.tech.conn.domain.models.kyc.KycPerson
import mob.exchange.tech.conn.domain.models.kyc.KycPhoto
import mob.exchange.tech.conn.domain.models.kyc.KycStatus
import mob.exchange.tech.conn.domain.models.kyc.KycVerification

class KycVerificationInteractor(
    private val verificationRepository: IKycVerificationRepository,
    private val identityRepository: IKycPhotoRepository,
    private val kycRepository: IKycRepository
) : IKycVerificationInteractor {

    override suspend fun submit(): KycBaseResult<Boolean> =
        verificationRepository.submit()

    override suspend fun getStatus(): KycBaseResult<KycVerification> {
        val result = verificationRepository.getKycStatus()
        return if(result.value != null) {
            val status = KycStatus.mapKycStatus(result.value.status)
            // Prefers requestReason, then message, then an empty string, so KycVerification never
            // receives a null reason.
            val requestReason = result.value.requestReason ?: result.value.message ?: ""
            val verification = KycVerification(status, requestReason)
            // Caching happens only on success; on failure the previously cached verification stays
            // as it was.
            kycRepository.setVerification(verification)
            KycBaseResult(verification)
        } else {
            KycBaseResult(error = result.error)
        }
    }

    override fun addressPhotoIsAvailable(): Boolean =
        kycRepository.addressPhotoAvailability

    override fun getAddressPhotos(): ArrayList<KycPhoto> =
        kycRepository.addressPhotos

    override fun getMobileState(): KycMobile =
        kycRepository.getMobileState() ?: KycMobile()

    override fun getPersonState(): KycPerson =
        kycRepository.getPersonState() ?: KycPerson()

    override fun getAddressState(): KycAddress =
        kycRepository.getAddressState() ?: KycAddress()

    override fun getIdentityState(): KycIdentity =
        kycRepository.getIdentityState() ?: KycIdentity()

    override fun getVerificationState(): KycVerification =
        kycRepository.getVerification() ?: KycVerification()

    override fun getUpdateListener(): LiveData<Unit> =
        kycRepository.updateListener

    override suspend fun getPhotoInfoListPhotos(): KycBaseResult<KycPhotoInfoList> =
        identityRepository.getPhotoList()

    override suspend fun downloadPhoto(photo: KycPhoto): KycBaseResult<Unit> {
        // The photo's id is sent as the token that identifies the file to the repository.
        val info = KycPhotoInfo(name = photo.name, token = photo.id)
        val result = identityRepository.getPhoto(info, photo.type)
        // A cancelled fetch leaves every field of the photo unchanged, including its progress
        // flag.
        if(!result.isCancel) {
            val file = result.value
            photo.progress = false
            photo.file = file?.file
            // Without a downloaded file, size falls back to the string "0" and file becomes null.
            photo.size = file?.size ?: "0"
            photo.error = result.error != null
        }
        // The error is passed on even for a cancelled fetch, but the downloaded value is never
        // returned.
        return KycBaseResult(error = result.error)
    }

}
