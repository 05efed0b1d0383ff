/*
 * Builds the active-order report for spot, margin or futures trading from order data already
 * cached in TradingData, not from a request made per call. getOrderReport picks a market by the
 * filter's trade type. The no-argument helper for that market keeps orders with status NEW,
 * PARTIALLY_FILLED or SUSPENDED and maps them to OrderReport. The filter-taking helper wraps that
 * list in a Single that narrows it to the filter's date range and sorts it. Creating the
 * repository also starts an account subscription through TradingSubscriptionManager.
 */
package mob.exchange.tech.conn.data.repository.reports.order

import io.reactivex.Single
import java.util.UUID
import mob.exchange.tech.conn.data.cache.trading.TradingData
import mob.exchange.tech.conn.data.network.rest.datasource.API
import mob.exchange.tech.conn.data.network.sockets.datasource.trading.TradingSubscriptionManager
import mob.exchange.tech.conn.data.network.sockets.dto.response.order.Order
import mob.exchange.tech.conn.mappers.order.ActiveOrderResponseToOrderReportMapper
import mob.exchange.tech.conn.mappers.order.OrderToOrderReportMapper
import mob.exchange.tech.conn.ui.fragments.reports.filter.FilterData
import mob.exchange.tech.conn.ui.fragments.reports.tabs.order.OrderReport

class ActiveOrderReportRepository(private val api: API) :
    IOrderReportRepository {

    private val activeOrderMapper = ActiveOrderResponseToOrderReportMapper()
    private val orderMapper = OrderToOrderReportMapper()

    init {
        // The id is the first 24 characters of a random UUID string; in the 8-4-4-4-12 layout that
        // is the first four groups with their hyphens, so it ends in a hyphen.
        TradingSubscriptionManager.subscribeToAccounts(
            id = UUID.randomUUID().toString().subSequence(0, 24).toString()
        )
    }

    override fun getOrderReport(limit: Int, filterData: FilterData, offset: Int): Single<List<OrderReport>> =
        when (filterData.trades) {
            // UNKNOWN is served exactly like MARGIN.
            FilterData.Trades.UNKNOWN -> getMarginOrders(filterData)
            FilterData.Trades.SPOT -> getSpotOrders(filterData)
            FilterData.Trades.MARGIN -> getMarginOrders(filterData)
            FilterData.Trades.FUTURES -> getFuturesOrders(filterData)
        }

    private fun getSpotOrders(filterData: FilterData): Single<List<OrderReport>> {
        // Single.just takes the list as computed now, at call time; only the date filter and sort
        // inside map run when the Single is subscribed.
        return Single.just(getSpotOrders()).map { spotOrders ->
            filterData.updateDates()

            // Dates are refreshed before the bounds are read, and both bounds are inclusive: with
            // startDate 100 and endDate 200, orders stamped 100 and 200 stay and 201 is dropped,
            // and the survivors come out newest first.
            spotOrders.filter {
                filterData.startDate <= it.timestamp &&
                        it.timestamp <= filterData.endDate
            }.sortedByDescending {
                it.timestamp
            }
        }
    }

    private fun getMarginOrders(filterData: FilterData): Single<List<OrderReport>> {
        // Same pipeline as the spot variant, applied to the margin list.
        return Single.just(getMarginOrders()).map { marginOrders ->
            filterData.updateDates()

            marginOrders.filter {
                filterData.startDate <= it.timestamp &&
                        it.timestamp <= filterData.endDate
            }.sortedByDescending {
                it.timestamp
            }
        }
    }

    private fun getFuturesOrders(filterData: FilterData): Single<List<OrderReport>> {
        return Single.just(getFuturesOrders()).map { futuresOrders ->
            filterData.updateDates()

            futuresOrders.filter {
                filterData.startDate <= it.timestamp &&
                        it.timestamp <= filterData.endDate
            }.sortedByDescending {
                it.timestamp
            }
        }
    }

    private fun getSpotOrders(): List<OrderReport> {
        val orders = TradingData.getSpotOrdersData().orders.values

        // An empty cache yields an empty list, and any order in another status is left out of the
        // report.
        return orders.filter {
            it.status == Order.Status.NEW ||
                    it.status == Order.Status.PARTIALLY_FILLED ||
                    it.status == Order.Status.SUSPENDED
        }.map {
            orderMapper.map(it)
        }
    }

    private fun getMarginOrders(): List<OrderReport> {
        val orders = TradingData.getMarginOrdersData().orders.values

        return orders.filter {
            it.status == Order.Status.NEW ||
                    it.status == Order.Status.PARTIALLY_FILLED ||
                    it.status == Order.Status.SUSPENDED
        }.map {
            orderMapper.map(it)
        }
    }

    private fun getFuturesOrders(): List<OrderReport> {
        val orders = TradingData.getFuturesOrdersData().orders.values

        return orders.filter {
            it.status == Order.Status.NEW ||
                    it.status == Order.Status.PARTIALLY_FILLED ||
                    it.status == Order.Status.SUSPENDED
        }.map {
            orderMapper.map(it)
        }
    }
}
