/*
 * Supplies Koin with an active-orders interactor that pairs the order report repository registered
 * for active orders with the cancel order repository. The object's Scope-and-parameters signature
 * fits a Koin definition, so it can be registered directly.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.repository.reports.order.ICancelOrderRepository
import mob.exchange.tech.conn.data.repository.reports.order.IOrderReportRepository
import mob.exchange.tech.conn.domain.interactors.reports.orders.active.ActiveOrderInteractor
import mob.exchange.tech.conn.domain.interactors.reports.orders.active.IActiveOrdersInteractor
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import kotlin.jvm.functions.Function2

internal object ActiveOrdersInteractorFactory :
    Function2<Scope, DefinitionParameters, IActiveOrdersInteractor> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): IActiveOrdersInteractor {
        // The report repository is resolved by the ACTIVE enum constant's name. The filled-orders
        // factory asks for the same interface under FILLED, so changing this qualifier swaps the
        // data set.
        return ActiveOrderInteractor(
            scope.get<IOrderReportRepository>(named(ReportOrdersTag.ACTIVE.name)),
            scope.get<ICancelOrderRepository>()
        )
    }
}
