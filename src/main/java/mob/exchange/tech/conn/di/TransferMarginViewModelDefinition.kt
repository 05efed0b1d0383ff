/*
 * Koin factory that builds TransferMarginViewModel around a margin-transfer interactor resolved
 * from the scope. The definition parameters are unused.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.domain.interactors.margin.trasnfer.ITransferMarginInteractor
import mob.exchange.tech.conn.ui.fragments.margin.transfer.TransferMarginViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object TransferMarginViewModelDefinition : Function2<Scope, DefinitionParameters, TransferMarginViewModel> {
    /**
     * ITransferMarginInteractor is resolved by type alone. Each call returns a new view model
     * wrapping whatever instance the scope provides.
     */
    override fun invoke(scope: Scope, params: DefinitionParameters): TransferMarginViewModel = TransferMarginViewModel(
        scope.get<ITransferMarginInteractor>()
    )
}
