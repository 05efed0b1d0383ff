/*
 * Loads one page of trade history over REST for the filter's date range and trade kind, returning
 * the API's response items unmapped. Dates are refreshed on the filter and formatted as UTC
 * ISO-8601 strings, and the request runs on the io scheduler.
 */
package mob.exchange.tech.conn.data.repository.reports.trade

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.math.max
import mob.exchange.tech.conn.data.network.rest.datasource.API
import mob.exchange.tech.conn.data.network.rest.dto.OrderHistoryResponse
import mob.exchange.tech.conn.ui.fragments.reports.filter.FilterData

class TradeHistoryRepository(val api: API) : ITradeHistoryRepository {

    private val dateFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    override fun getTradeHistory(limit: Int, filterData: FilterData, offset: Int): Single<List<OrderHistoryResponse>> {
        filterData.updateDates()

        // max clamps an unset or negative start to 1 ms after the epoch, so 0 becomes
        // 1970-01-01T00:00:00.001Z.
        val from = dateFormatter.format(max(1L, filterData.startDate))
        val to = dateFormatter.format(filterData.endDate)
        // UNKNOWN is requested as spot.
        val type = when (filterData.trades) {
            FilterData.Trades.UNKNOWN, FilterData.Trades.SPOT -> "spot"
            FilterData.Trades.MARGIN -> "margin"
            FilterData.Trades.FUTURES -> "futures"
        }

        return api.getTradesHistory(
            type = type,
            limit = limit,
            offset = offset,
            from = from,
            till = to
        )
            .subscribeOn(Schedulers.io())
    }
}
