/*
 * Fetches, uploads and deletes KYC photos through KycApi and keeps a local copy of each photo in
 * fileStorage, turning every outcome or thrown exception into a KycBaseResult. Only an HTTP 200
 * counts as success; any other status becomes an HttpException result. Downloaded or uploaded
 * bytes are written to storage as full quality. getCompressedPhotoFromStorage then reads back the
 * low-quality file, and it is the shared last step of getPhoto, setPhoto and
 * getPhotoResultFromResponse. Preparing, writing and creating photo files are dispatched to one
 * single-thread dispatcher, so these storage tasks run one at a time.
 */
package mob.exchange.tech.conn.data.repository.kyc.identity

import java.io.File
import java.util.concurrent.Executors

import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext

import mob.exchange.tech.conn.data.network.rest.datasource.account.base.KycApi
import mob.exchange.tech.conn.data.network.rest.dto.kyc.identity.KycPhotoInfo
import mob.exchange.tech.conn.data.network.rest.dto.kyc.identity.KycPhotoInfoList
import mob.exchange.tech.conn.data.repository.kyc.identity.filestorage.IKycPhotoStorage
import mob.exchange.tech.conn.domain.models.kyc.KycBaseResult
import mob.exchange.tech.conn.domain.models.kyc.KycPhoto
import mob.exchange.tech.conn.domain.models.kyc.KycPhotoType

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.ResponseBody

import retrofit2.HttpException
import retrofit2.Response

class KycPhotoRepository(private val api: KycApi, internal val fileStorage: IKycPhotoStorage) : IKycPhotoRepository {
    // All photo file operations run on this single thread.
    private val photoStorageExecutor =
        Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    /**
     * Fetches the server list first, then lets storage prepare local files for it on the storage
     * thread. A failure in either step returns the exception instead of the list.
     */
    override suspend fun getPhotoList(): KycBaseResult<KycPhotoInfoList> {
        return try {
            val photoInfoList = api.getAllKycPhotos()
            withContext(photoStorageExecutor) {
                fileStorage.preparePhotos(photoInfoList)
            }
            KycBaseResult(photoInfoList)
        } catch (e: Exception) {
            KycBaseResult(e)
        }
    }

    override suspend fun deletePhoto(photoInfo: KycPhotoInfo, photoType: KycPhotoType): KycBaseResult<Boolean> {
        return try {
            val photoName = photoInfo.name
            val photoId = photoInfo.id
            // The endpoint is picked by photoType. Both local files are removed only after a 200,
            // so a failed server delete leaves the cached copies in place.
            val result = when (photoType) {
                KycPhotoType.IDENTITY -> api.deleteIdentity(photoId)
                KycPhotoType.SELFIE -> api.deleteSelfie(photoId)
                KycPhotoType.ADDRESS -> api.deleteAddress(photoId)
            }
            return if (result.code() == 200) {
                fileStorage.deleteFullQualityPhoto(photoName)
                fileStorage.deleteLowQualityPhoto(photoName)
                KycBaseResult(true)
            } else {
                KycBaseResult(HttpException(result))
            }
        } catch (e: Exception) {
            KycBaseResult(e)
        }
    }

    override suspend fun getPhoto(
        photoInfo: KycPhotoInfo,
        photoType: KycPhotoType
    ): KycBaseResult<KycPhoto> {
        return try {
            val photoName = photoInfo.name
            val photoId = photoInfo.id
            // When no local file exists for the name, the photo is downloaded and stored.
            // Otherwise the cached file is reused, and a low-quality version is built first if it
            // is missing, so that getCompressedPhotoFromStorage can find one.
            return if (!fileStorage.photoIsExist(photoName)) {
                val photoResponse = when (photoType) {
                    KycPhotoType.IDENTITY -> api.getIdentity(photoId)
                    KycPhotoType.SELFIE -> api.getSelfie(photoId)
                    KycPhotoType.ADDRESS -> api.getAddress(photoId)
                }
                getPhotoResultFromResponse(photoInfo, photoResponse, photoType)
            } else {
                if (fileStorage.getLowQualityPhoto(photoName) == null) {
                    withContext(photoStorageExecutor) {
                        fileStorage.createLowQualityPhoto(photoName)
                    }
                }
                getCompressedPhotoFromStorage(photoInfo, photoType)
            }
        } catch (e: Exception) {
            KycBaseResult(e)
        }
    }

    override suspend fun setPhoto(
        uploadedFile: File,
        photoType: KycPhotoType
    ): KycBaseResult<KycPhoto> {
        return try {
            // The picked file is sent as a multipart upload to the endpoint for photoType.
            val photoResponse = when (photoType) {
                KycPhotoType.IDENTITY -> api.uploadIdentityPhoto(getPhotoBody(uploadedFile))
                KycPhotoType.SELFIE -> api.uploadSelfiePhoto(getPhotoBody(uploadedFile))
                KycPhotoType.ADDRESS -> api.uploadAddressPhoto(getPhotoBody(uploadedFile))
            }
            // On a 200 the returned info supplies the photo name. The local file is copied into
            // storage under that name, so a later getPhoto for it is served from storage without a
            // download. A 200 with no body becomes an error result.
            if (photoResponse.code() == 200) {
                val photoInfo: KycPhotoInfo? = photoResponse.body()
                if (photoInfo != null) {
                    val photoName = photoInfo.name ?: ""
                    withContext(photoStorageExecutor) {
                        fileStorage.writePhotoToStorage(
                            photoName,
                            uploadedFile.inputStream(),
                            true
                        )
                    }
                    getCompressedPhotoFromStorage(photoInfo, photoType)
                } else {
                    KycBaseResult(Throwable("Photo is loaded, but identity info is not defined"))
                }
            } else {
                KycBaseResult(HttpException(photoResponse))
            }
        } catch (e: Exception) {
            KycBaseResult(e)
        }
    }

    private val File.asRequestBody: RequestBody
        get() {
            return asRequestBody("image/*".toMediaTypeOrNull())
        }

    private fun getPhotoBody(file: File): MultipartBody.Part {
        val requestBody =
            file.asRequestBody
        // The part uses the form field "file" and carries the local file's own name as its
        // filename.
        return MultipartBody.Part.createFormData("file", file.name, requestBody)
    }

    /**
     * The whole method runs on the storage thread, including the final low-quality read. The
     * response body stream is written as full quality, and a null file from writePhotoToStorage
     * becomes the "File isn't created" error.
     */
    private suspend fun getPhotoResultFromResponse(
        photoInfo: KycPhotoInfo,
        photoResponse: Response<ResponseBody>,
        photoType: KycPhotoType
    ): KycBaseResult<KycPhoto> =
        withContext(photoStorageExecutor) {
            if (photoResponse.code() == 200) {
                val photoName = photoInfo.name
                val file = fileStorage.writePhotoToStorage(
                    photoName,
                    photoResponse.body()?.byteStream(),
                    true
                )
                if (file != null) {
                    getCompressedPhotoFromStorage(photoInfo, photoType)
                } else {
                    KycBaseResult(Throwable("File isn't created"))
                }
            } else {
                KycBaseResult(HttpException(photoResponse))
            }
        }

    /**
     * Builds a KycPhoto from the low-quality file, the size storage reports for the name, and the
     * server id. If there is no low-quality file, it returns an error result naming the photo. It
     * is not a suspend function, so it runs on whichever context calls it.
     */
    private fun getCompressedPhotoFromStorage(
        photoInfo: KycPhotoInfo,
        photoType: KycPhotoType
    ) = photoInfo.name.let { photoName ->
        val photoId = photoInfo.id
        val lowQualityFile = fileStorage.getLowQualityPhoto(photoName)
        if (lowQualityFile != null) {
            val size = fileStorage.getPhotoSize(photoName)
            val photoResult = KycPhoto(type = photoType)
            photoResult.run {
                file = lowQualityFile
                name = photoName
                this.size = size
                id = photoId
            }
            KycBaseResult(photoResult)
        } else {
            KycBaseResult(Throwable("lowQualityFile - $photoName is null"))
        }
    }
}
