/*
 * Declares the in-memory store for profile verification input: phone, personal data, address,
 * identity documents, file counts, verification status and address photos. Each section has a
 * getter that can return null and a setter, so screens can fill sections in any order. reset
 * clears the stored input, and updateListener lets observers react to changes.
 */
package mob.exchange.tech.conn.data.repository.kyc

import androidx.lifecycle.LiveData
import kotlin.Unit
import mob.exchange.tech.conn.domain.models.kyc.KycAddress
import mob.exchange.tech.conn.domain.models.kyc.KycIdentity
import mob.exchange.tech.conn.domain.models.kyc.KycMobile
import mob.exchange.tech.conn.domain.models.kyc.KycPerson
import mob.exchange.tech.conn.domain.models.kyc.KycPhoto
import mob.exchange.tech.conn.domain.models.kyc.KycVerification

/*
    Репозиторий ввода/валидации профиля
 */
interface IKycRepository {

    // фотографии подтверждения адреса
    var addressPhotos: ArrayList<KycPhoto>
    var addressPhotoAvailability: Boolean

    // номер телефона
    fun getMobileState(): KycMobile?
    fun setMobile(mobile: KycMobile)

    // имя, дата рождения, гражданство
    fun getPersonState(): KycPerson?
    fun setPerson(person: KycPerson)

    // адрес
    fun getAddressState(): KycAddress?
    fun setAddress(address: KycAddress)

    // документы удостоверяющие личность
    fun getIdentityState(): KycIdentity?
    fun setIdentity(identity: KycIdentity)

    // кол-во фото документов удостоверяющих личность
    fun getIdentityFilesCount(): Int?
    fun setIdentityFilesCount(count: Int)

    // кол-во селфи
    fun getSelfieFilesCount(): Int?
    fun setSelfieFilesCount(count: Int)

    // статус верификации
    fun getVerification(): KycVerification?
    fun setVerification(verification: KycVerification)

    // сбросить состояние
    fun reset()

    /**
     * Carries only Unit, so observers learn that something happened and must read the actual state
     * through the getters.
     */
    val updateListener: LiveData<Unit>
}
