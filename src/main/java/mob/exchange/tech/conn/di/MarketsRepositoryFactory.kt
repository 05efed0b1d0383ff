/*
 * Koin definition that returns a new MarketsRepository as IMarketsRepository.
 * FuturesMarketsRepositoryFactory supplies a different implementation of the same interface.
 */
package mob.exchange.tech.conn.di

import kotlin.jvm.functions.Function2

import mob.exchange.tech.conn.data.repository.markets.IMarketsRepository
import mob.exchange.tech.conn.data.repository.markets.MarketsRepository

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object MarketsRepositoryFactory : Function2<Scope, DefinitionParameters, IMarketsRepository> {

    override fun invoke(scope: Scope, params: DefinitionParameters): IMarketsRepository {
        return MarketsRepository()
    }

}
