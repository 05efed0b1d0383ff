/*
 * Contract for cancelling an order by client order id, one method per trading kind, each yielding
 * the resulting OrderReport.
 */
package mob.exchange.tech.conn.data.repository.reports.order

import io.reactivex.Single
import mob.exchange.tech.conn.ui.fragments.reports.tabs.order.OrderReport

interface ICancelOrderRepository {

    fun cancelSpotOrder(clientOrderId: String): Single<OrderReport>

    fun cancelMarginOrder(clientOrderId: String): Single<OrderReport>

    fun cancelFuturesOrder(clientOrderId: String): Single<OrderReport>
}
