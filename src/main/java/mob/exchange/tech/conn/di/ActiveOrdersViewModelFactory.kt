/*
 * Creates ActiveOrdersViewModel by resolving IActiveOrdersInteractor from the calling Koin scope.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.domain.interactors.reports.orders.active.IActiveOrdersInteractor
import mob.exchange.tech.conn.ui.fragments.reports.tabs.order.active.ActiveOrdersViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ActiveOrdersViewModelFactory : (Scope, DefinitionParameters) -> ActiveOrdersViewModel {
    /**
     * The parameters are unused, so no values need to be supplied when requesting this view model.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ActiveOrdersViewModel =
        ActiveOrdersViewModel(
            ordersInteractor = scope.get<IActiveOrdersInteractor>()
        )
}
