/*
 * Koin definition for the KYC ISO country repository, the only one here needing the Android
 * context.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.repository.kyc.iso_country.IKycIsoCountryRepository
import mob.exchange.tech.conn.data.repository.kyc.iso_country.KycIsoCountryRepository
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object KycIsoCountryRepositoryDefinition: (Scope, DefinitionParameters) -> IKycIsoCountryRepository {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): IKycIsoCountryRepository {
        // scope.androidContext() throws if Koin was started without an Android context, so startup
        // must provide one.
        return KycIsoCountryRepository(scope.androidContext())
    }
}
