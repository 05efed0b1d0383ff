/*
 * Koin definition that builds a TradeHistoryRepository from the API held on App rather than one
 * resolved from the Koin scope.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.repository.reports.trade.ITradeHistoryRepository
import mob.exchange.tech.conn.data.repository.reports.trade.TradeHistoryRepository
import mob.exchange.tech.conn.ui.App
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object TradeHistoryDefinition : Function2<Scope, DefinitionParameters, ITradeHistoryRepository> {
    override fun invoke(scope: Scope, params: DefinitionParameters): ITradeHistoryRepository {
        // App.api is read at each invocation, and the scope argument is unused.
        return TradeHistoryRepository(
            App.api
        )
    }

}
