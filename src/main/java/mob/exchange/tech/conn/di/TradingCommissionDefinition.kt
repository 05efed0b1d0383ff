/*
 * Koin definition that builds a TradingCommissionRepository on the API resolved from the calling
 * scope, and returns it as ICommissionRepository.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.network.rest.datasource.API
import mob.exchange.tech.conn.data.repository.trading.commission.ICommissionRepository
import mob.exchange.tech.conn.data.repository.trading.commission.TradingCommissionRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object TradingCommissionDefinition : Function2<Scope, DefinitionParameters, ICommissionRepository> {

    override fun invoke(scope: Scope, params: DefinitionParameters): ICommissionRepository {

        // Unlike TradeHistoryDefinition, this takes the API from scope.get, so an API definition
        // must exist in the graph.
        return TradingCommissionRepository(
            scope.get<API>()
        )
    }

}
