/*
 * Sends cancel requests for spot, margin or futures orders over the trading socket and turns the
 * matching reply into an OrderReport. Each call tags its request with a fresh response id. It then
 * waits on that market's cancel-result stream in TradingData for the first reply carrying the same
 * id, so replies to other requests are skipped.
 */
package mob.exchange.tech.conn.data.repository.reports.order

import io.reactivex.Single
import java.util.UUID
import mob.exchange.tech.conn.data.cache.trading.TradingData
import mob.exchange.tech.conn.data.network.sockets.datasource.trading.TradingSubscriptionManager
import mob.exchange.tech.conn.data.network.sockets.dto.response.order.Order
import mob.exchange.tech.conn.mappers.order.OrderToOrderReportMapper
import mob.exchange.tech.conn.ui.fragments.reports.tabs.order.OrderReport

class CancelOrderRepository : ICancelOrderRepository {

    private val orderMapper = OrderToOrderReportMapper()

    override fun cancelSpotOrder(clientOrderId: String): Single<OrderReport> {
        // The id is the first 24 characters of a random UUID string and is the only link between
        // this request and its reply.
        val responseId = UUID.randomUUID().toString().subSequence(0, 24).toString()
        TradingSubscriptionManager.cancelSpotOrder(clientOrderId, responseId)

        return TradingData.getSpotOrdersData().resultForOrderCancel.filter {
            it.responseId == responseId
        }.firstOrError().map {
            val order: Order? = it.value
            if (order != null) {
                orderMapper.map(order)
            } else {
                // Throwing inside map fails the Single: a reply with no order passes on its own
                // error when present, otherwise a generic one naming the market.
                throw it.error?.throwable ?: Throwable("error while cancellation of spot order")
            }
        }
    }

    override fun cancelMarginOrder(clientOrderId: String): Single<OrderReport> {
        val responseId = UUID.randomUUID().toString().subSequence(0, 24).toString()
        TradingSubscriptionManager.cancelMarginOrder(clientOrderId, responseId)

        return TradingData.getMarginOrdersData().resultForOrderCancel.filter {
            it.responseId == responseId
        }.firstOrError().map {
            val order: Order? = it.value
            if (order != null) {
                orderMapper.map(order)
            } else {
                throw it.error?.throwable ?: Throwable("error while cancellation of margin order")
            }
        }
    }

    override fun cancelFuturesOrder(clientOrderId: String): Single<OrderReport> {
        val responseId = UUID.randomUUID().toString().subSequence(0, 24).toString()
        TradingSubscriptionManager.cancelFuturesOrder(clientOrderId, responseId)

        return TradingData.getFuturesOrdersData().resultForOrderCancel.filter {
            it.responseId == responseId
        }.firstOrError().map {
            val order: Order? = it.value
            if (order != null) {
                orderMapper.map(order)
            } else {
                throw it.error?.throwable ?: Throwable("error while cancellation of futures order")
            }
        }
    }

}
