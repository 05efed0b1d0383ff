/*
 * Contract between active order logic and its listener: loadOrders and cancelOrder start work, and
 * each outcome comes back through the matching success or error callback.
 */
package mob.exchange.tech.conn.domain.interactors.reports.orders.active

import mob.exchange.tech.conn.ui.fragments.reports.filter.FilterData
import mob.exchange.tech.conn.ui.fragments.reports.tabs.order.OrderReport

interface IActiveOrdersInteractor {
    interface Listener {
        fun onSuccess(orders: List<OrderReport>)
        fun onError(throwable: Throwable)

        fun onCancelOrder(order: OrderReport)
        fun onCancelOrderError(throwable: Throwable)
    }

    fun subscribe(listener: Listener)
    fun unsubscribe()

    fun loadOrders(filterData: FilterData)
    fun cancelOrder(id: String, trades: FilterData.Trades)
}
