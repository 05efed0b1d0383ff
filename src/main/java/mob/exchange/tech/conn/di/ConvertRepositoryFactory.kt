/*
 * Supplies Koin with a definition for IConvertRepository: each invoke builds a new
 * ConvertRepository whose api argument is resolved from the scope by the type the constructor
 * declares.
 */
package mob.exchange.tech.conn.di

import kotlin.jvm.functions.Function2

import mob.exchange.tech.conn.data.repository.currency.convert.ConvertRepository
import mob.exchange.tech.conn.data.repository.currency.convert.IConvertRepository

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ConvertRepositoryFactory : Function2<Scope, DefinitionParameters, IConvertRepository> {

    override fun invoke(scope: Scope, params: DefinitionParameters): IConvertRepository {
        return ConvertRepository(
            api = scope.get(),
        )
    }

}
