/*
 * Provides a paginating trade report interactor to Koin, typed to TradeReport rows and backed by
 * the trade history repository.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.repository.reports.trade.ITradeHistoryRepository
import mob.exchange.tech.conn.domain.interactors.reports.IReportPaginationInteractor
import mob.exchange.tech.conn.domain.interactors.reports.trade.TradeReportInteractor
import mob.exchange.tech.conn.ui.fragments.reports.tabs.trade.TradeReport
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import kotlin.jvm.functions.Function2

internal object TradeReportInteractorFactory :
    Function2<Scope, DefinitionParameters, IReportPaginationInteractor<TradeReport>> {
    override fun invoke(
        scope: Scope,
        params: DefinitionParameters
    ): IReportPaginationInteractor<TradeReport> {
        // Unlike the order reports, trade history is resolved without a qualifier, because only
        // one repository of that type is requested.
        return TradeReportInteractor(scope.get<ITradeHistoryRepository>())
    }
}
