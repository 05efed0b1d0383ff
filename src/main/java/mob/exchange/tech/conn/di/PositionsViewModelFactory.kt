/*
 * Creates PositionsViewModel with three interactors from the Koin scope: one listing positions,
 * one for leverage and one that closes positions.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.domain.interactors.margin.leverage.ILeverageInteractor
import mob.exchange.tech.conn.domain.interactors.reports.position.IPositionsListInteractor
import mob.exchange.tech.conn.domain.interactors.trading.position.IClosePositionInteractor
import mob.exchange.tech.conn.ui.fragments.reports.tabs.position.PositionsViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object PositionsViewModelFactory : (Scope, DefinitionParameters) -> PositionsViewModel {
    /**
     * Lookups run in argument order and all must succeed; definition parameters are not read, so
     * no caller values reach the view model.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): PositionsViewModel =
        PositionsViewModel(
            positionsInteractor = scope.get<IPositionsListInteractor>(),
            leverageInteractor = scope.get<ILeverageInteractor>(),
            closeInteractor = scope.get<IClosePositionInteractor>()
        )
}
