/*
 * Koin definition that builds a PositionsRepository from the margin and futures accounts data in
 * TradingData, and exposes it as IPositionsRepository.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.cache.trading.TradingData
import mob.exchange.tech.conn.data.repository.reports.position.IPositionsRepository
import mob.exchange.tech.conn.data.repository.reports.position.PositionsRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object PositionsDefinition : Function2<Scope, DefinitionParameters, IPositionsRepository> {

    override fun invoke(scope: Scope, params: DefinitionParameters): IPositionsRepository {
        // Margin accounts are passed first and futures accounts second, and both getters are
        // called on every invocation.
        return PositionsRepository(
            TradingData.getMarginAccountsData(),
            TradingData.getFuturesAccountsData(),
        )
    }

}
