/*
 * Fetches one page of order history over REST and turns each returned item into an OrderReport.
 * getOrderReport refreshes the filter's dates and formats them as UTC ISO-8601 strings. It maps
 * the trade kind to a type string, then calls the API on the io scheduler and keeps its first
 * emission.
 */
package mob.exchange.tech.conn.data.repository.reports.order

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import mob.exchange.tech.conn.data.network.rest.datasource.API
import mob.exchange.tech.conn.mappers.order.ActiveOrderResponseToOrderReportMapper
import mob.exchange.tech.conn.ui.fragments.reports.filter.FilterData
import mob.exchange.tech.conn.ui.fragments.reports.tabs.order.OrderReport

class HistoryOrderReportRepository(private val api: API) : IOrderReportRepository {

    /**
     * The pattern ends in a literal Z, so the zone is set to UTC to make that suffix true.
     */
    private val dateFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    private val mapper = ActiveOrderResponseToOrderReportMapper()


    override fun getOrderReport(limit: Int, filterData: FilterData, offset: Int): Single<List<OrderReport>> {
        // Runs before startDate and endDate are read below.
        filterData.updateDates()

        // An unset start date (0) is sent as 1 ms after the epoch
        val from = dateFormatter.format(if (filterData.startDate == 0L) 1L else filterData.startDate)
        val to = dateFormatter.format(filterData.endDate)
        // UNKNOWN falls back to spot.
        val type = when (filterData.trades) {
            FilterData.Trades.UNKNOWN, FilterData.Trades.SPOT -> "spot"
            FilterData.Trades.MARGIN -> "margin"
            FilterData.Trades.FUTURES -> "futures"
        }

        return api.getOrderHistory(
            type = type,
            from = from,
            till = to,
            by = "timestamp",
            limit = limit,
            offset = offset
        )
            .subscribeOn(Schedulers.io())
            .firstOrError()
            .map {
                // Each response item is converted by the mapper; firstOrError fails if nothing is
                // emitted.
                it.map { mapper.map(it) }
            }
    }


}
