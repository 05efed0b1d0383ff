/*
 * Contract for loading one page of order reports, selected by the filter and paged by limit and
 * offset.
 */
package mob.exchange.tech.conn.data.repository.reports.order

import io.reactivex.Single
import mob.exchange.tech.conn.ui.fragments.reports.filter.FilterData
import mob.exchange.tech.conn.ui.fragments.reports.tabs.order.OrderReport

interface IOrderReportRepository {

    fun getOrderReport(limit: Int, filterData: FilterData, offset: Int): Single<List<OrderReport>>
}
