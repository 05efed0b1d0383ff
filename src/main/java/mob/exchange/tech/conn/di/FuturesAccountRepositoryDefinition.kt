/*
 * Supplies the futures account repository behind IMarginAccountRepository, so callers use the same
 * interface whichever account source backs it.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.cache.trading.TradingData
import mob.exchange.tech.conn.data.repository.trading.margin_pair.IMarginAccountRepository
import mob.exchange.tech.conn.data.repository.trading.margin_pair.MarginAccountRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Koin definition that reuses MarginAccountRepository for futures; only the data source differs,
 * here TradingData.getFuturesAccountsData().
 */
object FuturesAccountRepositoryDefinition: (Scope, DefinitionParameters) -> IMarginAccountRepository {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): IMarginAccountRepository {
        // getFuturesAccountsData() is called on every invoke, so the repository gets whatever that
        // call returns at that moment.
        return MarginAccountRepository(TradingData.getFuturesAccountsData())
    }
}
