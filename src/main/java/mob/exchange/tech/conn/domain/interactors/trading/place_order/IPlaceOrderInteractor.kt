/*
 * Contract for placing an order from raw user input. Callers register one PlaceOrderListener with
 * subscribe, then call placeOrder with price, stop price and amount as strings, and get back
 * either the placed Order or an error. unsubscribe detaches the listener.
 */
package mob.exchange.tech.conn.domain.interactors.trading.place_order

import mob.exchange.tech.conn.data.network.sockets.dto.response.order.Order
import mob.exchange.tech.conn.domain.models.order.OrderTypeSettings
import mob.exchange.tech.conn.domain.models.order.PlaceOrderError

/**
 * Service for place order.
 */
interface IPlaceOrderInteractor {

    fun subscribe(listener: PlaceOrderListener)

    fun unsubscribe()

    fun placeOrder(
        side: Order.Side,
        symbolId: String,
        price: String?,
        stopPrice: String?,
        amount: String,
        order: OrderTypeSettings
    )

    /**
     * Listener for place order.
     */
    interface PlaceOrderListener {

        fun onOrderPlaced(order: Order)
        // Either argument may be null: validation failures pass no throwable, and stream failures
        // pass no PlaceOrderError.
        fun onError(throwable: Throwable?, placeOrderError: PlaceOrderError?)
    }
}
