/*
 * Provides the position interactor to Koin by resolving four repositories and two other
 * interactors from the scope. The dependency list and order match PositionsListInteractorFactory,
 * so a single position and the positions list use the same positions, ticker, commission and
 * config sources. They also share the same UnrlPnlInteractor and RiskInteractor.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.repository.reports.position.IPositionsRepository
import mob.exchange.tech.conn.data.repository.trading.commission.ICommissionRepository
import mob.exchange.tech.conn.data.repository.trading.config.IConfigRepository
import mob.exchange.tech.conn.data.repository.trading.ticker.ISymbolTickerRepository
import mob.exchange.tech.conn.domain.interactors.reports.position.RiskInteractor
import mob.exchange.tech.conn.domain.interactors.reports.position.UnrlPnlInteractor
import mob.exchange.tech.conn.domain.interactors.trading.position.IPositionInteractor
import mob.exchange.tech.conn.domain.interactors.trading.position.PositionInteractor
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import kotlin.jvm.functions.Function2

internal object PositionInteractorFactory :
    Function2<Scope, DefinitionParameters, IPositionInteractor> {

    override fun invoke(scope: Scope, params: DefinitionParameters): IPositionInteractor {
        // UnrlPnlInteractor and RiskInteractor are fetched as Koin definitions themselves, not
        // created here, so each must be registered in the same scope.
        return PositionInteractor(
            scope.get<IPositionsRepository>(),
            scope.get<ISymbolTickerRepository>(),
            scope.get<ICommissionRepository>(),
            scope.get<IConfigRepository>(),
            scope.get<UnrlPnlInteractor>(),
            scope.get<RiskInteractor>()
        )
    }
}
