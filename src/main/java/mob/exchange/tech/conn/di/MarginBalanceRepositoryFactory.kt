/*
 * Koin definition for a balance repository specialised to MarginBalance: invoke builds a
 * MarginBalanceRepository whose accountProvider comes from TradingData instead of the Koin scope.
 */
package mob.exchange.tech.conn.di

import kotlin.jvm.functions.Function2

import mob.exchange.tech.conn.data.cache.trading.TradingData
import mob.exchange.tech.conn.data.repository.trading.balance.IBalanceRepository
import mob.exchange.tech.conn.data.repository.trading.balance.MarginBalanceRepository
import mob.exchange.tech.conn.domain.models.margin.MarginBalance

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object MarginBalanceRepositoryFactory :
    Function2<Scope, DefinitionParameters, IBalanceRepository<MarginBalance>> {

    override fun invoke(scope: Scope, params: DefinitionParameters): IBalanceRepository<MarginBalance> {
        // TradingData.getMarginAccountsData() is called on every invoke, so the provider is taken
        // when the repository is created and is not looked up through the scope.
        return MarginBalanceRepository(
            accountProvider = TradingData.getMarginAccountsData()
        )
    }

}
