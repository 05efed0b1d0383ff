/*
 * Creates a SelectDepositCurrencyInteractor from the currency list repository in the Koin scope
 * and returns it as ICurrencyListInteractor.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.repository.currency.currency_list.ICurrencyListRepository
import mob.exchange.tech.conn.domain.interactors.currency.currency_list.ICurrencyListInteractor
import mob.exchange.tech.conn.domain.interactors.currency.currency_list.SelectDepositCurrencyInteractor
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SelectDepositCurrencyInteractorDefinition: (Scope, DefinitionParameters) -> ICurrencyListInteractor
{
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ICurrencyListInteractor
    {
        // The repository lookup has no qualifier, so this interactor and SelectCurrencyInteractor
        // receive whatever ICurrencyListRepository the scope resolves.
        return SelectDepositCurrencyInteractor(scope.get<ICurrencyListRepository>())
    }
}
