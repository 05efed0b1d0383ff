/*
 * Koin factory that builds SelectCountryKycViewModel. It hands the view model a repository
 * directly rather than an interactor, resolved from the scope.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.repository.kyc.iso_country.IKycIsoCountryRepository
import mob.exchange.tech.conn.ui.fragments.kyc.select_country.SelectCountryKycViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SelectCountryKycViewModelDefinition : Function2<Scope, DefinitionParameters, SelectCountryKycViewModel> {
    /**
     * IKycIsoCountryRepository is a data-layer interface fetched by type without a qualifier. The
     * definition parameters are not read.
     */
    override fun invoke(scope: Scope, params: DefinitionParameters): SelectCountryKycViewModel =
        SelectCountryKycViewModel(
            scope.get<IKycIsoCountryRepository>()
        )
}
