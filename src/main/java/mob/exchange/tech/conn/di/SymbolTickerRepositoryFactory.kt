/*
 * Koin definition that hands out a new SymbolTickerRepository as ISymbolTickerRepository. The
 * constructor takes no arguments, so no other definition needs to be registered in the scope for
 * it.
 */
package mob.exchange.tech.conn.di

import kotlin.jvm.functions.Function2

import mob.exchange.tech.conn.data.repository.trading.ticker.ISymbolTickerRepository
import mob.exchange.tech.conn.data.repository.trading.ticker.SymbolTickerRepository

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SymbolTickerRepositoryFactory : Function2<Scope, DefinitionParameters, ISymbolTickerRepository> {

    override fun invoke(scope: Scope, params: DefinitionParameters): ISymbolTickerRepository {
        return SymbolTickerRepository()
    }

}
