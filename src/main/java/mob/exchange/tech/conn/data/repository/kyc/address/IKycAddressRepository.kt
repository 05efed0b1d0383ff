/*
 * Declares a suspending call that submits an address together with personal data. It returns a
 * KycBaseResult holding a list of KycSaveAddressResult values.
 */
package mob.exchange.tech.conn.data.repository.kyc.address

import mob.exchange.tech.conn.domain.models.kyc.KycAddress
import mob.exchange.tech.conn.domain.models.kyc.KycBaseResult
import mob.exchange.tech.conn.domain.models.kyc.KycPerson
import mob.exchange.tech.conn.domain.models.kyc.KycSaveAddressResult

/*
    Репозиторий ввода адреса
 */
interface IKycAddressRepository {

    suspend fun setAddress(
        kycAddress: KycAddress,
        kycPerson: KycPerson
    ): KycBaseResult<java.util.ArrayList<KycSaveAddressResult>>
}
