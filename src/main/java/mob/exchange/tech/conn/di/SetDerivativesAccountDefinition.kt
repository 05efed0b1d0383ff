/*
 * Koin definition that builds a SetDerivativesAccountRepository from the futures accounts data in
 * TradingData plus an ISymbolRepository resolved from the scope.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.cache.trading.TradingData
import mob.exchange.tech.conn.data.repository.margin.ISetAccountRepository
import mob.exchange.tech.conn.data.repository.margin.SetDerivativesAccountRepository
import mob.exchange.tech.conn.data.repository.symbol.ISymbolRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object SetDerivativesAccountDefinition :
    Function2<Scope, DefinitionParameters, ISetAccountRepository> {
    override fun invoke(scope: Scope, params: DefinitionParameters): ISetAccountRepository {
        // The ISymbolRepository must be registered in the same Koin graph, otherwise scope.get
        // throws and this definition fails.
        return SetDerivativesAccountRepository(
            TradingData.getFuturesAccountsData(), scope.get<ISymbolRepository>()
        )
    }
}
