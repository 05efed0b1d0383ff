/*
 * Koin definition that builds the active order report repository; the object's function type
 * matches Koin's definition signature, so it can be passed as one.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.repository.reports.order.ActiveOrderReportRepository
import mob.exchange.tech.conn.data.repository.reports.order.IOrderReportRepository
import mob.exchange.tech.conn.ui.App
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ActiveOrderReportRepositoryDefinition: (Scope, DefinitionParameters) -> IOrderReportRepository {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): IOrderReportRepository {
        // Scope and parameters are ignored; App.api is read each time this runs, not resolved from
        // Koin.
        return ActiveOrderReportRepository(App.api)
    }
}
