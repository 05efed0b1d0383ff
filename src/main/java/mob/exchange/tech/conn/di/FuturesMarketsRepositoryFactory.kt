/*
 * Koin definition that answers requests for IMarketsRepository with a new
 * FuturesMarketsRepository. MarketsRepositoryFactory produces the same interface type with a
 * different implementation, so the registration decides which one a caller receives.
 */
package mob.exchange.tech.conn.di

import kotlin.jvm.functions.Function2

import mob.exchange.tech.conn.data.repository.markets.FuturesMarketsRepository
import mob.exchange.tech.conn.data.repository.markets.IMarketsRepository

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object FuturesMarketsRepositoryFactory : Function2<Scope, DefinitionParameters, IMarketsRepository> {

    override fun invoke(scope: Scope, params: DefinitionParameters): IMarketsRepository {
        return FuturesMarketsRepository()
    }

}
