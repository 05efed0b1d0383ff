/*
 * Constructs TransferViewModel with no dependencies; neither the Koin scope nor the definition
 * parameters are used.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.ui.fragments.transfer.TransferViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object TransferViewModelFactory : (Scope, DefinitionParameters) -> TransferViewModel {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): TransferViewModel =
        TransferViewModel()
}
