package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.cache.trading.TradingData
import mob.exchange.tech.conn.data.repository.trading.margin_pair.IMarginAccountRepository
import mob.exchange.tech.conn.data.repository.trading.margin_pair.MarginAccountRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Koin definition for the margin account repository, backed by the shared
 * TradingData.getMarginAccountsData() cache rather than a scoped dependency.
 */
object MarginAccountRepositoryDefinition: (Scope, DefinitionParameters) -> IMarginAccountRepository {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): IMarginAccountRepository {
        return MarginAccountRepository(TradingData.getMarginAccountsData())
    }
}
