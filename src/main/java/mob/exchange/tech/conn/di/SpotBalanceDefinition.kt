/*
 * Koin definition that creates a SpotBalanceRepository with no constructor arguments and exposes
 * it as a BalanceResponse balance repository.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.network.rest.dto.BalanceResponse
import mob.exchange.tech.conn.data.repository.trading.balance.IBalanceRepository
import mob.exchange.tech.conn.data.repository.trading.balance.SpotBalanceRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object SpotBalanceDefinition : Function2<Scope, DefinitionParameters, IBalanceRepository<BalanceResponse>> {

    override fun invoke(scope: Scope, params: DefinitionParameters): IBalanceRepository<BalanceResponse> {
        // Neither the scope nor the params are used, and each call returns a new object.
        return SpotBalanceRepository()
    }

}
