/*
 * Supplies a KycSessionInteractor built directly on the SessionApi network source from the Koin
 * scope, with no repository in between and no interface type exposed.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.network.rest.datasource.account.refresh.SessionApi
import mob.exchange.tech.conn.domain.interactors.kyc.KycSessionInteractor
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object KycSessionInteractorDefinition: (Scope, DefinitionParameters) -> KycSessionInteractor
{
    override fun invoke(scope: Scope, parameters: DefinitionParameters): KycSessionInteractor
    {
        return KycSessionInteractor(scope.get<SessionApi>())
    }
}
