/*
 * Declares the photo step: an INIT-state check, upload, download and deletion of single photos,
 * listing of uploaded photos, and caching of identity or address photo sets, with network calls
 * suspending.
 */
package mob.exchange.tech.conn.domain.interactors.kyc.identity

import java.util.ArrayList

import kotlin.Unit

import mob.exchange.tech.conn.data.network.rest.dto.kyc.identity.KycPhotoInfoList
import mob.exchange.tech.conn.domain.models.kyc.KycBaseResult
import mob.exchange.tech.conn.domain.models.kyc.KycIdentity
import mob.exchange.tech.conn.domain.models.kyc.KycPhoto

interface IKycPhotoInteractor {

    fun isInitState(): Boolean
    suspend fun setPhoto(photo: KycPhoto): KycBaseResult<Unit>
    suspend fun getPhoto(photo: KycPhoto): KycBaseResult<Unit>
    suspend fun deletePhoto(photo: KycPhoto): KycBaseResult<Unit>
    suspend fun getPhotoInfoListPhotos(): KycBaseResult<KycPhotoInfoList>
    fun saveKycIdentityToCache(kycIdentity: KycIdentity)
    fun saveKycAddressPhotoToCache(addressPhoto: ArrayList<KycPhoto>)

}
