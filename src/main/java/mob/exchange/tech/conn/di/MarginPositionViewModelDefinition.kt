/*
 * Koin factory for MarginPositionViewModel. It supplies one interactor for reading positions and
 * another for closing them, both resolved unqualified from the scope.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.domain.interactors.trading.position.IClosePositionInteractor
import mob.exchange.tech.conn.domain.interactors.trading.position.IPositionInteractor
import mob.exchange.tech.conn.ui.fragments.trades.margin.position.MarginPositionViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object MarginPositionViewModelDefinition : Function2<Scope, DefinitionParameters, MarginPositionViewModel> {
    /**
     * The argument order follows the constructor: IPositionInteractor first, then
     * IClosePositionInteractor.
     */
    override fun invoke(scope: Scope, params: DefinitionParameters): MarginPositionViewModel =
        MarginPositionViewModel(
            scope.get<IPositionInteractor>(),
            scope.get<IClosePositionInteractor>()
        )
}
