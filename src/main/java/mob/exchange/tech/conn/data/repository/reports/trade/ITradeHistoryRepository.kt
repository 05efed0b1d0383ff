/*
 * Contract for loading one page of raw trade history responses, selected by the filter and paged
 * by limit and offset.
 */
package mob.exchange.tech.conn.data.repository.reports.trade

import io.reactivex.Single
import mob.exchange.tech.conn.data.network.rest.dto.OrderHistoryResponse
import mob.exchange.tech.conn.ui.fragments.reports.filter.FilterData

interface ITradeHistoryRepository {

    fun getTradeHistory(limit: Int, filterData: FilterData, offset: Int): Single<List<OrderHistoryResponse>>
}
