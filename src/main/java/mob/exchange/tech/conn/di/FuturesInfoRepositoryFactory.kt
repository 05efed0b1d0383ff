/*
 * Koin definition for IFuturesInfoRepository: invoke constructs a FuturesInfoRepository with no
 * arguments, so the instance it returns does not depend on anything resolved from the scope.
 */
package mob.exchange.tech.conn.di

import kotlin.jvm.functions.Function2

import mob.exchange.tech.conn.data.repository.trading.futuresInfo.FuturesInfoRepository
import mob.exchange.tech.conn.data.repository.trading.futuresInfo.IFuturesInfoRepository

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object FuturesInfoRepositoryFactory : Function2<Scope, DefinitionParameters, IFuturesInfoRepository> {

    override fun invoke(scope: Scope, params: DefinitionParameters): IFuturesInfoRepository {
        return FuturesInfoRepository()
    }

}
