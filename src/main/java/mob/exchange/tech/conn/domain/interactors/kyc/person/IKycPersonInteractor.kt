/*
 * Contract for reading the stored KYC person details and saving new ones, where a save yields a
 * list of outcome codes.
 */
package mob.exchange.tech.conn.domain.interactors.kyc.person

import mob.exchange.tech.conn.domain.models.kyc.KycBaseResult
import mob.exchange.tech.conn.domain.models.kyc.KycPerson
import mob.exchange.tech.conn.domain.models.kyc.KycSavePersonResult

interface IKycPersonInteractor {
    fun getPerson(): KycPerson
    suspend fun setPerson(person: KycPerson): KycBaseResult<ArrayList<KycSavePersonResult>>
}
