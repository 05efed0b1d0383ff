/*
 * Builds an AccountViewModel for Koin: as a function of scope and parameters it can serve directly
 * as a definition, resolving the account interactor from the scope and ignoring parameters.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.domain.interactors.account.IAccountInteractor
import mob.exchange.tech.conn.ui.fragments.account.AccountViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AccountViewModelFactory : (Scope, DefinitionParameters) -> AccountViewModel {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): AccountViewModel =
        AccountViewModel(
            accountInteractor = scope.get<IAccountInteractor>()
        )
}
