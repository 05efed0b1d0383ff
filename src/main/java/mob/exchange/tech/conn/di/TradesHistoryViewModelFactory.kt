/*
 * Builds TradesHistoryViewModel on the pagination interactor for TradeReport, chosen from other
 * pagination bindings by a named qualifier.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.ui.fragments.reports.tabs.trade.TradeReport
import mob.exchange.tech.conn.domain.interactors.reports.IReportPaginationInteractor
import mob.exchange.tech.conn.ui.fragments.reports.tabs.trade.TradesHistoryViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal object TradesHistoryViewModelFactory : (Scope, DefinitionParameters) -> TradesHistoryViewModel {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): TradesHistoryViewModel =
        TradesHistoryViewModel(
            tradesInteractor = scope.get<IReportPaginationInteractor<TradeReport>>(named(ReportPaginationTag.TRADE.name))
        )
}
