/*
 * Koin definition that creates a DerivativesBalanceRepository with no dependencies and exposes it
 * as a balance repository typed on BalanceResponse.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.network.rest.dto.BalanceResponse
import mob.exchange.tech.conn.data.repository.trading.balance.DerivativesBalanceRepository
import mob.exchange.tech.conn.data.repository.trading.balance.IBalanceRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object DerivativesBalanceDefinition : Function2<Scope, DefinitionParameters, IBalanceRepository<BalanceResponse>> {

    override fun invoke(scope: Scope, params: DefinitionParameters): IBalanceRepository<BalanceResponse> {
        // Each invoke call builds a new instance, and neither the scope nor the parameters are
        // read.
        return DerivativesBalanceRepository()
    }

}
