/*
 * Runs photo uploads, downloads and deletions through the photo repository and copies each result
 * back into the KycPhoto it was given, clearing its progress flag and setting its error flag.
 * Upload and delete first reset any rejection status. A cancelled repository call returns early
 * and leaves the photo's flags untouched. The list fetch records identity and selfie counts. The
 * cache methods save a photo set only when none of its photos is in progress or failed.
 */
package mob.exchange.tech.conn.domain.interactors.kyc.identity

import java.util.ArrayList

import kotlin.Unit

import mob.exchange.tech.conn.data.network.rest.dto.kyc.identity.KycPhotoInfo
import mob.exchange.tech.conn.data.network.rest.dto.kyc.identity.KycPhotoInfoList
import mob.exchange.tech.conn.data.repository.kyc.IKycRepository
import mob.exchange.tech.conn.data.repository.kyc.identity.IKycPhotoRepository
import mob.exchange.tech.conn.data.repository.kyc.verification.IKycVerificationRepository
import mob.exchange.tech.conn.domain.interactors.kyc.KycBaseInteractor
import mob.exchange.tech.conn.domain.models.kyc.KycBaseResult
import mob.exchange.tech.conn.domain.models.kyc.KycIdentity
import mob.exchange.tech.conn.domain.models.kyc.KycPhoto
import mob.exchange.tech.conn.domain.models.kyc.KycStatus

class KycPhotoInteractor(
    private val identityRepository: IKycPhotoRepository,
    private val kycRepository: IKycRepository,
    verificationRepository: IKycVerificationRepository,
) : KycBaseInteractor(kycRepository, verificationRepository), IKycPhotoInteractor {

    /**
     * True only when the status is INIT and the comment is null or empty; a missing verification
     * gives false.
     */
    override fun isInitState(): Boolean {
        return kycRepository.getVerification()?.status == KycStatus.INIT
                && kycRepository.getVerification()?.comment.isNullOrEmpty()
    }

    override suspend fun setPhoto(photo: KycPhoto): KycBaseResult<Unit> {

        // A photo with no file is flagged as an error locally, and an empty result is returned
        // without resetting rejection status or calling the repository.
        val file = photo.file
        if (file == null) {
            photo.error = true
            photo.progress = false

            return KycBaseResult()
        }

        resetRejectionStatus()?.let { return KycBaseResult(error = it) }

        val newPhoto = identityRepository.setPhoto(file, photo.type)
        // A cancelled upload returns its error before any photo field changes, so progress stays
        // set.
        if (newPhoto.isCancel) return KycBaseResult(error = newPhoto.error)

        photo.progress = false

        // On success the server's id, name, file and size replace the local ones; a null value
        // marks the photo failed, and any error still goes back to the caller.
        newPhoto.value?.let {
            photo.id = it.id
            photo.name = it.name
            photo.file = it.file
            photo.size = it.size
            photo.error = false
        } ?: kotlin.run { photo.error = true }

        return KycBaseResult(error = newPhoto.error)
    }

    override suspend fun getPhoto(photo: KycPhoto): KycBaseResult<Unit> {

        val result = identityRepository.getPhoto(
            photoInfo = KycPhotoInfo(
                name = photo.name,
                id = photo.id,
            ),
            photoType = photo.type,
        )

        if (result.isCancel) return KycBaseResult(error = result.error)

        val value = result.value

        photo.progress = false
        photo.file = value?.file
        // Fields are overwritten even on failure: a missing value clears the file and sets size to
        // "0", and the error flag mirrors whether an error came back.
        photo.size = value?.size ?: "0"
        photo.error = result.error != null

        return KycBaseResult(error = result.error)
    }

    override suspend fun deletePhoto(photo: KycPhoto): KycBaseResult<Unit> {

        // An id of -1 skips both the rejection reset and the repository; the photo's flags are
        // cleared and an empty result is returned.
        if (photo.id == -1) {
            photo.error = false
            photo.progress = false

            return KycBaseResult()
        }

        resetRejectionStatus()?.let { return KycBaseResult(error = it) }

        val result = identityRepository.deletePhoto(
            photoInfo = KycPhotoInfo(
                name = photo.name,
                id = photo.id,
            ),
            photoType = photo.type,
        )

        if (result.isCancel) return KycBaseResult(error = result.error)

        photo.progress = false
        // Only an explicit true counts as deleted; false or null marks the photo failed.
        photo.error = result.value != true

        return KycBaseResult(error = result.error)
    }

    override suspend fun getPhotoInfoListPhotos(): KycBaseResult<KycPhotoInfoList> {
        val result = identityRepository.getPhotoList()

        // Counts are stored only when a list came back; the result is returned unchanged either
        // way.
        result.value?.let {
            kycRepository.setIdentityFilesCount(it.identity.size)
            kycRepository.setSelfieFilesCount(it.selfie.size)
        }

        return result
    }

    override fun saveKycIdentityToCache(kycIdentity: KycIdentity) {

        // Any photo in progress or failed blocks the save; e.g. one failed selfie with all
        // identity photos fine leaves the cache unchanged.
        val isErrorIdentityFileCount = kycIdentity.identity.filter { it.progress || it.error }.size
        val isErrorSelfieFileCount = kycIdentity.selfie.filter { it.progress || it.error }.size

        if (isErrorIdentityFileCount == 0 && isErrorSelfieFileCount == 0)
            kycRepository.setIdentity(kycIdentity)
    }

    override fun saveKycAddressPhotoToCache(addressPhoto: ArrayList<KycPhoto>) {

        // Same rule as for identity: a single pending or failed photo skips the write, while an
        // empty list is saved.
        val isErrorAddressPhotosFileCount = addressPhoto.filter { it.progress || it.error }.size

        if (isErrorAddressPhotosFileCount == 0)
            kycRepository.addressPhotos = addressPhoto
    }

}
