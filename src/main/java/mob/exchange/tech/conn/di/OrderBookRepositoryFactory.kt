/*
 * Koin definition for IOrderBookRepository: invoke creates an OrderBookRepository and passes it
 * the preference dependency, resolved from the scope by the type of that constructor parameter.
 */
package mob.exchange.tech.conn.di

import kotlin.jvm.functions.Function2

import mob.exchange.tech.conn.data.repository.orderbook.IOrderBookRepository
import mob.exchange.tech.conn.data.repository.orderbook.OrderBookRepository

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object OrderBookRepositoryFactory  : Function2<Scope, DefinitionParameters, IOrderBookRepository> {

    override fun invoke(scope: Scope, params: DefinitionParameters): IOrderBookRepository {
        return OrderBookRepository(
            preference = scope.get(),
        )
    }

}
