/*
 * Provides a paginating filled-orders report interactor, typed to OrderReport rows and backed by
 * the order report repository registered for filled orders.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.repository.reports.order.IOrderReportRepository
import mob.exchange.tech.conn.domain.interactors.reports.IReportPaginationInteractor
import mob.exchange.tech.conn.domain.interactors.reports.orders.filled.FilledOrdersInteractor
import mob.exchange.tech.conn.ui.fragments.reports.tabs.order.OrderReport
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import kotlin.jvm.functions.Function2

internal object FilledOrdersInteractorFactory :
    Function2<Scope, DefinitionParameters, IReportPaginationInteractor<OrderReport>> {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): IReportPaginationInteractor<OrderReport> {
        // The qualifier is the FILLED enum name. Active orders use the same repository interface
        // under ACTIVE, so mixing the two up shows the wrong orders.
        return FilledOrdersInteractor(
            scope.get<IOrderReportRepository>(named(ReportOrdersTag.FILLED.name))
        )
    }
}
