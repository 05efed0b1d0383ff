/*
 * Provides the close-position interactor to Koin, handing it the symbol ticker, fee and positions
 * repositories resolved from the scope.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.repository.reports.order.IFeeRepository
import mob.exchange.tech.conn.data.repository.reports.position.IPositionsRepository
import mob.exchange.tech.conn.data.repository.trading.ticker.ISymbolTickerRepository
import mob.exchange.tech.conn.domain.interactors.trading.position.ClosePositionInteractor
import mob.exchange.tech.conn.domain.interactors.trading.position.IClosePositionInteractor
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import kotlin.jvm.functions.Function2

internal object ClosePositionInteractorFactory :
    Function2<Scope, DefinitionParameters, IClosePositionInteractor> {

    override fun invoke(scope: Scope, params: DefinitionParameters): IClosePositionInteractor {
        // Each repository is fetched by type alone, without a qualifier, so the scope must hold
        // exactly one plain definition of each. The argument order follows the interactor's
        // constructor.
        return ClosePositionInteractor(
            scope.get<ISymbolTickerRepository>(),
            scope.get<IFeeRepository>(),
            scope.get<IPositionsRepository>()
        )
    }
}
