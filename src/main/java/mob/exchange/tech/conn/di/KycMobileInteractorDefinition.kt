/*
 * Creates the mobile KYC interactor for Koin. It resolves the general KYC, mobile KYC and ISO
 * country repositories from the calling scope and passes them to the constructor.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.repository.kyc.IKycRepository
import mob.exchange.tech.conn.data.repository.kyc.iso_country.IKycIsoCountryRepository
import mob.exchange.tech.conn.data.repository.kyc.mobile.IKycMobileRepository
import mob.exchange.tech.conn.domain.interactors.kyc.mobile.IKycMobileInteractor
import mob.exchange.tech.conn.domain.interactors.kyc.mobile.KycMobileInteractor
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object KycMobileInteractorDefinition : Function2<Scope, DefinitionParameters, IKycMobileInteractor> {
    /**
     * The three dependencies are passed by position, so their order must match the
     * KycMobileInteractor constructor. Params is unused, and every repository must be registered.
     */
    override fun invoke(scope: Scope, params: DefinitionParameters): IKycMobileInteractor =
        KycMobileInteractor(
            scope.get<IKycRepository>(),
            scope.get<IKycMobileRepository>(),
            scope.get<IKycIsoCountryRepository>()
        )
}
