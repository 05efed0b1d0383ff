/*
 * Koin definition for the currency list repository; it takes no dependencies, so the scope and
 * parameters go unused.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.repository.currency.currency_list.CurrencyListRepository
import mob.exchange.tech.conn.data.repository.currency.currency_list.ICurrencyListRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object CurrencyListRepositoryDefinition: (Scope, DefinitionParameters) -> ICurrencyListRepository {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): ICurrencyListRepository {
        // Every call yields a fresh instance; any reuse comes from how Koin registers this
        // definition.
        return CurrencyListRepository()
    }
}
