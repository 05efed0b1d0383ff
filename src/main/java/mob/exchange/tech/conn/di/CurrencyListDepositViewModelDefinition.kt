/*
 * Builds a CurrencyListViewModel wired to the currency list interactor bound under the DEPOSIT
 * tag.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.domain.interactors.currency.currency_list.ICurrencyListInteractor
import mob.exchange.tech.conn.ui.fragments.currency.select_currency.CurrencyListViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal object CurrencyListDepositViewModelDefinition : (Scope, DefinitionParameters) -> CurrencyListViewModel {

    override fun invoke(scope: Scope, params: DefinitionParameters): CurrencyListViewModel =
        CurrencyListViewModel(
            interactor = scope.get<ICurrencyListInteractor>(
                named(CurrencyListInteractorTag.DEPOSIT.name),
                null
            )
        )
}
