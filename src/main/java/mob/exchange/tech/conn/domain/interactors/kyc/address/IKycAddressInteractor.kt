/*
 * Declares the address step: reading the cached address and submitting a new one, which yields a
 * list of save results.
 */
package mob.exchange.tech.conn.domain.interactors.kyc.address

import java.util.ArrayList

import mob.exchange.tech.conn.domain.models.kyc.KycAddress
import mob.exchange.tech.conn.domain.models.kyc.KycBaseResult
import mob.exchange.tech.conn.domain.models.kyc.KycSaveAddressResult

interface IKycAddressInteractor {

    fun getAddress(): KycAddress
    suspend fun setAddress(address: KycAddress): KycBaseResult<ArrayList<KycSaveAddressResult>>

}
