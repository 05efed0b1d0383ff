/*
 * Koin definition that builds a MarginBalanceRepository, typed on MarginBalance, from the futures
 * accounts data that TradingData supplies.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.cache.trading.TradingData
import mob.exchange.tech.conn.data.repository.trading.balance.IBalanceRepository
import mob.exchange.tech.conn.data.repository.trading.balance.MarginBalanceRepository
import mob.exchange.tech.conn.domain.models.margin.MarginBalance
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object MarginBalanceDefinition : Function2<Scope, DefinitionParameters, IBalanceRepository<MarginBalance>> {

    override fun invoke(scope: Scope, params: DefinitionParameters): IBalanceRepository<MarginBalance> {

        // The account data is read through TradingData.getFuturesAccountsData on every invocation,
        // and the scope is not consulted.
        return MarginBalanceRepository(
            TradingData.getFuturesAccountsData()
        )
    }

}
