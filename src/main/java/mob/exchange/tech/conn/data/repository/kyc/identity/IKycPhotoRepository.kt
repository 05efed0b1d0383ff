/*
 * Declares the suspend contract for KYC photo data. It covers listing photo metadata, fetching a
 * photo by its info and type, uploading a local file as a given type, and deleting a photo. Each
 * call wraps its outcome in KycBaseResult instead of returning the raw value.
 */
package mob.exchange.tech.conn.data.repository.kyc.identity

import java.io.File

import mob.exchange.tech.conn.data.network.rest.dto.kyc.identity.KycPhotoInfo
import mob.exchange.tech.conn.data.network.rest.dto.kyc.identity.KycPhotoInfoList
import mob.exchange.tech.conn.domain.models.kyc.KycBaseResult
import mob.exchange.tech.conn.domain.models.kyc.KycPhoto
import mob.exchange.tech.conn.domain.models.kyc.KycPhotoType

interface IKycPhotoRepository {
    suspend fun getPhotoList(): KycBaseResult<KycPhotoInfoList>

    suspend fun getPhoto(
        photoInfo: KycPhotoInfo,
        photoType: KycPhotoType
    ): KycBaseResult<KycPhoto>

    suspend fun setPhoto(
        uploadedFile: File,
        photoType: KycPhotoType
    ): KycBaseResult<KycPhoto>

    suspend fun deletePhoto(
        photoInfo: KycPhotoInfo,
        photoType: KycPhotoType
    ): KycBaseResult<Boolean>
}
