/*
 * Koin definition that builds the order history repository over App.api, ignoring the scope and
 * parameters.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.repository.reports.order.HistoryOrderReportRepository
import mob.exchange.tech.conn.data.repository.reports.order.IOrderReportRepository
import mob.exchange.tech.conn.ui.App
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object HistoryOrderReportRepositoryDefinition: (Scope, DefinitionParameters) -> IOrderReportRepository {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): IOrderReportRepository {
        // App.api is read directly at invoke time rather than resolved through the scope.
        return HistoryOrderReportRepository(App.api)
    }
}
