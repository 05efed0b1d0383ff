/*
 * Returns a SelectCurrencyInteractor built on the currency list repository from the Koin scope,
 * typed as ICurrencyListInteractor.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.repository.currency.currency_list.ICurrencyListRepository
import mob.exchange.tech.conn.domain.interactors.currency.currency_list.ICurrencyListInteractor
import mob.exchange.tech.conn.domain.interactors.currency.currency_list.SelectCurrencyInteractor
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SelectCurrencyInteractorDefinition: (Scope, DefinitionParameters) -> ICurrencyListInteractor
{
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ICurrencyListInteractor
    {
        // SelectDepositCurrencyInteractorDefinition returns the same interface from the same
        // repository type, so the interface type alone does not show which of the two a caller
        // receives.
        return SelectCurrencyInteractor(scope.get<ICurrencyListRepository>())
    }
}
