/*
 * Creates FilledOrdersViewModel around the generic report pagination interactor specialised for
 * OrderReport, picking the filled-orders binding by a named qualifier.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.ui.fragments.reports.tabs.order.OrderReport
import mob.exchange.tech.conn.domain.interactors.reports.IReportPaginationInteractor
import mob.exchange.tech.conn.ui.fragments.reports.tabs.order.filled.FilledOrdersViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal object FilledOrdersViewModelFactory : (Scope, DefinitionParameters) -> FilledOrdersViewModel {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): FilledOrdersViewModel =
        FilledOrdersViewModel(
            ordersInteractor = scope.get<IReportPaginationInteractor<OrderReport>>(named(ReportPaginationTag.FILLED_ORDER.name))
        )
}
