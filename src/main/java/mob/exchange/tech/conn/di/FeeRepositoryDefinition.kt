/*
 * Koin definition for the fee repository, which needs nothing from the scope or parameters.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.repository.reports.order.FeeRepository
import mob.exchange.tech.conn.data.repository.reports.order.IFeeRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object FeeRepositoryDefinition: (Scope, DefinitionParameters) -> IFeeRepository {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): IFeeRepository {
        // A new instance per invoke; Koin's registration decides reuse.
        return FeeRepository()
    }
}
