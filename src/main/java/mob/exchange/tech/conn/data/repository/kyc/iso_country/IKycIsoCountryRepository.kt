/*
 * Declares how KYC code gets the list of ISO countries, suspending while it loads.
 */
package mob.exchange.tech.conn.data.repository.kyc.iso_country

import mob.exchange.tech.conn.domain.models.kyc.IsoCountry

interface IKycIsoCountryRepository {

    suspend fun getIsoCountries(): List<IsoCountry>
}
