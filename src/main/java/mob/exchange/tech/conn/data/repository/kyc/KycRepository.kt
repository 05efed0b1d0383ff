/*
 * Holds verification profile input in memory and signals observers through LiveData once every
 * required section is present. Each setter stores its value and calls notifyListener, which posts
 * Unit only when the phone, person, address and both file counts are non-null. Verification status
 * and address photos are not part of that check. Most setters skip a value equal to the stored
 * one, so repeating it does not post again. setIdentity also derives both file counts from the
 * identity's lists.
 */
package mob.exchange.tech.conn.data.repository.kyc

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlin.Unit
import mob.exchange.tech.conn.domain.models.kyc.KycAddress
import mob.exchange.tech.conn.domain.models.kyc.KycIdentity
import mob.exchange.tech.conn.domain.models.kyc.KycMobile
import mob.exchange.tech.conn.domain.models.kyc.KycPerson
import mob.exchange.tech.conn.domain.models.kyc.KycPhoto
import mob.exchange.tech.conn.domain.models.kyc.KycVerification

class KycRepository : IKycRepository {

    // телефон, дата рождения, гражданство, адрес проживания, документы, верификация
    private var kycMobile: KycMobile? = null
    private var kycPerson: KycPerson? = null
    private var kycAddress: KycAddress? = null
    private var kycIdentity: KycIdentity? = null
    private var identityCount: Int? = null
    private var selfieCount: Int? = null
    private var kycVerification: KycVerification? = null

    override var addressPhotos: ArrayList<KycPhoto> = arrayListOf()
        set(value) {
            // Copies the incoming list first, because value may be this same list; clearing field
            // before copying would then empty both.
            val items = ArrayList(value)
            field.clear()
            field.addAll(items)

            notifyListener()
        }

    override var addressPhotoAvailability = false

    // изменение состояния
    private val mutableUpdateListener = MutableLiveData<Unit>()
    // изменение состояний
    override val updateListener: LiveData<Unit>
        get() = mutableUpdateListener

    // состояние телефона
    override fun getMobileState() = kycMobile

    override fun setMobile(mobile: KycMobile) {
        if (mobile == kycMobile) {
            return
        }

        kycMobile = mobile

        notifyListener()
    }

    // состояние имени, фамилии, даты рождения, гражданства
    override fun getPersonState() = kycPerson

    override fun setPerson(person: KycPerson) {
        if (person == kycPerson) {
            return
        }

        kycPerson = person

        notifyListener()
    }

    // состояние адреса
    override fun getAddressState() = kycAddress

    override fun setAddress(address: KycAddress) {
        if (address == kycAddress) {
            return
        }

        kycAddress = address

        notifyListener()
    }

    // данные удостоверяющие личность
    override fun getIdentityState() = kycIdentity

    override fun setIdentity(identity: KycIdentity) {
        // Has no equality check and always reaches notifyListener. With 1 selfie and 2 identity
        // files, the counts become 1 and 2, replacing any counts set earlier.
        kycIdentity = identity
        selfieCount = identity.selfie.size
        identityCount = identity.identity.size

        notifyListener()
    }

     // кол-во фото документов удостоверяющих личность
    override fun getIdentityFilesCount() = identityCount

    override fun setIdentityFilesCount(count: Int) {
        // Stores and notifies only when no count is set or the number differs; calling with 2 and
        // then 2 again notifies once.
        if (identityCount == null || count != identityCount) {
            identityCount = count

            notifyListener()
        }
    }

    // кол-во селфи документов подтверждающих личность
    override fun getSelfieFilesCount() = selfieCount

    override fun setSelfieFilesCount(count: Int) {
        if (selfieCount == null || count != selfieCount) {
            selfieCount = count

            notifyListener()
        }
    }

    // статус верификации
    override fun getVerification() = kycVerification

    override fun setVerification(verification: KycVerification) {
        if (verification == kycVerification) {
            return
        }

        kycVerification = verification

        notifyListener()
    }

    // сбросить состояние
    override fun reset() {
        // Leaves kycVerification, addressPhotos and addressPhotoAvailability untouched and posts
        // nothing, so the LiveData keeps its last value.
        kycMobile = null
        kycPerson = null
        kycAddress = null
        kycIdentity = null
        identityCount = null
        selfieCount = null
    }

    // уведомить, когда все данные профиля заполнены
    private fun notifyListener() {
        // A single missing section blocks the post, while changing an already complete section
        // posts again.
        if (kycMobile == null || kycPerson == null || kycAddress == null ||
            identityCount == null || selfieCount == null) {
            return
        }

        // Assigning value directly requires the main thread, as LiveData demands for setValue.
        mutableUpdateListener.value = Unit
    }
}
