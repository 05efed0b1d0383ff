/*
 * Koin definition for the cancel-order repository, which is built with no constructor arguments.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.repository.reports.order.CancelOrderRepository
import mob.exchange.tech.conn.data.repository.reports.order.ICancelOrderRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object CancelOrderRepositoryDefinition: (Scope, DefinitionParameters) -> ICancelOrderRepository {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): ICancelOrderRepository {
        // Each invoke constructs a new object; whether it is shared depends on the Koin
        // declaration using it.
        return CancelOrderRepository()
    }
}
