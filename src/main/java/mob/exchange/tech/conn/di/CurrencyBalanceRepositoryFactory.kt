/*
 * Supplies Koin with a definition for ICurrencyBalanceRepository that needs nothing from the
 * scope. Each invoke returns a new CurrencyBalanceRepository, and whether callers share one
 * instance depends on how the definition is registered.
 */
package mob.exchange.tech.conn.di

import kotlin.jvm.functions.Function2

import mob.exchange.tech.conn.data.repository.currency.detail.CurrencyBalanceRepository
import mob.exchange.tech.conn.data.repository.currency.detail.ICurrencyBalanceRepository

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object CurrencyBalanceRepositoryFactory :
    Function2<Scope, DefinitionParameters, ICurrencyBalanceRepository> {

    override fun invoke(scope: Scope, params: DefinitionParameters): ICurrencyBalanceRepository {
        return CurrencyBalanceRepository()
    }

}
