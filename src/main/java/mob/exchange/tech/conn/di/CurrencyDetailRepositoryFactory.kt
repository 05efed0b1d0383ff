/*
 * Koin definition that returns a new CurrencyDetailRepository on every invoke, typed as
 * ICurrencyDetailRepository so callers that ask the scope for the interface receive this
 * implementation.
 */
package mob.exchange.tech.conn.di

import kotlin.jvm.functions.Function2

import mob.exchange.tech.conn.data.repository.currency.detail.CurrencyDetailRepository
import mob.exchange.tech.conn.data.repository.currency.detail.ICurrencyDetailRepository

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object CurrencyDetailRepositoryFactory :
    Function2<Scope, DefinitionParameters, ICurrencyDetailRepository> {

    override fun invoke(scope: Scope, params: DefinitionParameters): ICurrencyDetailRepository {
        return CurrencyDetailRepository()
    }

}
