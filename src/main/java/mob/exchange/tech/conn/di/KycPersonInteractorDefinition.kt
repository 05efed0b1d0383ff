/*
 * Supplies Koin with the person KYC interactor. It wires the person, general KYC and verification
 * repositories from the scope into a new KycPersonInteractor.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.repository.kyc.IKycRepository
import mob.exchange.tech.conn.data.repository.kyc.person.IKycPersonRepository
import mob.exchange.tech.conn.data.repository.kyc.verification.IKycVerificationRepository
import mob.exchange.tech.conn.domain.interactors.kyc.person.IKycPersonInteractor
import mob.exchange.tech.conn.domain.interactors.kyc.person.KycPersonInteractor
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object KycPersonInteractorDefinition : Function2<Scope, DefinitionParameters, IKycPersonInteractor> {
    /**
     * The order here differs from the mobile and start definitions: the person repository comes
     * first and the general KYC repository second. A reorder must follow the constructor. Params
     * is unused.
     */
    override fun invoke(scope: Scope, params: DefinitionParameters): IKycPersonInteractor {
        return KycPersonInteractor(
            scope.get<IKycPersonRepository>(),
            scope.get<IKycRepository>(),
            scope.get<IKycVerificationRepository>()
        )
    }
}
