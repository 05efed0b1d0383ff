/*
 * Koin definition that mirrors the derivatives account one, but feeds SetMarginAccountRepository
 * the margin accounts data from TradingData.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.cache.trading.TradingData
import mob.exchange.tech.conn.data.repository.margin.ISetAccountRepository
import mob.exchange.tech.conn.data.repository.margin.SetMarginAccountRepository
import mob.exchange.tech.conn.data.repository.symbol.ISymbolRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object SetMarginAccountDefinition : Function2<Scope, DefinitionParameters, ISetAccountRepository> {
    override fun invoke(scope: Scope, params: DefinitionParameters): ISetAccountRepository {
        // ISymbolRepository is resolved through scope.get and must be registered, or resolution
        // throws.
        return SetMarginAccountRepository(
            TradingData.getMarginAccountsData(), scope.get<ISymbolRepository>()
        )
    }
}
