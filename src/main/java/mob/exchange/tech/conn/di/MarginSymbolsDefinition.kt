/*
 * Koin definition that builds a MarginSymbolsRepository from both the margin and the futures
 * accounts data in TradingData.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.cache.trading.TradingData
import mob.exchange.tech.conn.data.repository.currency.select_margin.IMarginSymbolsRepository
import mob.exchange.tech.conn.data.repository.currency.select_margin.MarginSymbolsRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object MarginSymbolsDefinition : Function2<Scope, DefinitionParameters, IMarginSymbolsRepository> {
    override fun invoke(scope: Scope, params: DefinitionParameters): IMarginSymbolsRepository {
        // The margin accounts go first and the futures accounts second as positional arguments, so
        // swapping them would hand each parameter the other account set.
        return MarginSymbolsRepository(
            TradingData.getMarginAccountsData(),
            TradingData.getFuturesAccountsData()
        )
    }

}
