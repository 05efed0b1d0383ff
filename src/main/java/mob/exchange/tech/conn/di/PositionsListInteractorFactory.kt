/*
 * Provides the positions list interactor to Koin from the same six dependencies that
 * PositionInteractorFactory passes to PositionInteractor, in the same order.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.repository.reports.position.IPositionsRepository
import mob.exchange.tech.conn.data.repository.trading.commission.ICommissionRepository
import mob.exchange.tech.conn.data.repository.trading.config.IConfigRepository
import mob.exchange.tech.conn.data.repository.trading.ticker.ISymbolTickerRepository
import mob.exchange.tech.conn.domain.interactors.reports.position.IPositionsListInteractor
import mob.exchange.tech.conn.domain.interactors.reports.position.PositionsListInteractor
import mob.exchange.tech.conn.domain.interactors.reports.position.RiskInteractor
import mob.exchange.tech.conn.domain.interactors.reports.position.UnrlPnlInteractor
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import kotlin.jvm.functions.Function2

internal object PositionsListInteractorFactory :
    Function2<Scope, DefinitionParameters, IPositionsListInteractor> {

    override fun invoke(scope: Scope, params: DefinitionParameters): IPositionsListInteractor {
        // All six are fetched without qualifiers, so each type needs one unqualified definition in
        // the scope or Koin throws on resolution. Arguments are positional and follow
        // PositionsListInteractor's constructor order.
        return PositionsListInteractor(
            scope.get<IPositionsRepository>(),
            scope.get<ISymbolTickerRepository>(),
            scope.get<ICommissionRepository>(),
            scope.get<IConfigRepository>(),
            scope.get<UnrlPnlInteractor>(),
            scope.get<RiskInteractor>()
        )
    }
}
