/*
 * Contract for on-device KYC photo storage, where one photo name can have a full-quality file and
 * a compressed file. A current picture file is held through the getter and setter, and
 * preparePhotos prunes stored files against a photo list that is empty by default.
 * writePhotoToStorage stores bytes and can optionally process them.
 */
package mob.exchange.tech.conn.data.repository.kyc.identity.filestorage

import java.io.File
import java.io.InputStream

import mob.exchange.tech.conn.data.network.rest.dto.kyc.identity.KycPhotoInfoList

interface IKycPhotoStorage {

    fun getPictureFile(): File?

    fun setPictureFile(pictureFile: File?)

    fun preparePhotos(photoInfoList: KycPhotoInfoList = KycPhotoInfoList())

    fun getLowQualityPhoto(name: String): File?

    fun getFullQualityPhoto(name: String): File?

    fun createLowQualityPhoto(name: String): File?

    fun getPhotoSize(name: String): String

    fun photoIsExist(name: String): Boolean

    fun deleteFullQualityPhoto(name: String)

    fun deleteLowQualityPhoto(name: String)

    fun writePhotoToStorage(
        name: String,
        bytesStream: InputStream? = null,
        withProcessing: Boolean = false
    ): File?
}
