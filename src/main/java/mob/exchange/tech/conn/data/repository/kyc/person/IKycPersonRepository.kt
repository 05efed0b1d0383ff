/*
 * Declares one suspend operation that submits person and address data together and returns a
 * result holding a list of outcomes.
 */
package mob.exchange.tech.conn.data.repository.kyc.person

import mob.exchange.tech.conn.domain.models.kyc.KycAddress
import mob.exchange.tech.conn.domain.models.kyc.KycBaseResult
import mob.exchange.tech.conn.domain.models.kyc.KycPerson
import mob.exchange.tech.conn.domain.models.kyc.KycSavePersonResult

interface IKycPersonRepository {
    suspend fun setPerson(
        kycPerson: KycPerson,
        kycAddress: KycAddress
    ): KycBaseResult<ArrayList<KycSavePersonResult>>
}
