/*
 * Creates a CurrencyDetailInteractor by fetching its detail repository, balance repository and
 * scheduler from the supplied Koin scope. Each invoke asks the scope again, so whether instances
 * are shared depends on how those types are registered.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.repository.currency.detail.ICurrencyBalanceRepository
import mob.exchange.tech.conn.data.repository.currency.detail.ICurrencyDetailRepository
import mob.exchange.tech.conn.data.shedulers.ApiRightsStateScheduler
import mob.exchange.tech.conn.domain.interactors.currency.detail.CurrencyDetailInteractor
import mob.exchange.tech.conn.domain.interactors.currency.detail.ICurrencyDetailInteractor
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object CurrencyDetailInteractorDefinition: (Scope, DefinitionParameters) -> ICurrencyDetailInteractor
{
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ICurrencyDetailInteractor
    {
        // Koin throws at this point if any of these types has no definition reachable from the
        // scope.
        return CurrencyDetailInteractor(
            scope.get<ICurrencyDetailRepository>(),
            scope.get<ICurrencyBalanceRepository>(),
            scope.get<ApiRightsStateScheduler>()
        )
    }
}
