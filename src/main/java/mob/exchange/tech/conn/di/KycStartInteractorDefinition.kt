/*
 * Creates the KYC start interactor for Koin. It resolves the general KYC, start and ISO country
 * repositories from the supplied scope and passes them in that order.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.repository.kyc.IKycRepository
import mob.exchange.tech.conn.data.repository.kyc.iso_country.IKycIsoCountryRepository
import mob.exchange.tech.conn.data.repository.kyc.start.IKycStartRepository
import mob.exchange.tech.conn.domain.interactors.kyc.start.IKycStartInteractor
import mob.exchange.tech.conn.domain.interactors.kyc.start.KycStartInteractor
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object KycStartInteractorDefinition : Function2<Scope, DefinitionParameters, IKycStartInteractor> {
    /**
     * Params is ignored, and each call returns a new KycStartInteractor. Any repository missing
     * from the scope makes resolution fail.
     */
    override fun invoke(scope: Scope, params: DefinitionParameters): IKycStartInteractor =
        KycStartInteractor(
            scope.get<IKycRepository>(),
            scope.get<IKycStartRepository>(),
            scope.get<IKycIsoCountryRepository>()
        )
}
