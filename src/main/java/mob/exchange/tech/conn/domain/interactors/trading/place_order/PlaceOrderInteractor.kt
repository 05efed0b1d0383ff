/*
 * Validates raw order input, sends it as OrderParams through IPlaceOrderRepository and reports the
 * outcome to one registered listener. placeOrder parses the price, then the stop price, then the
 * amount, and stops at the first bad field with a PlaceOrderError. Only when all three pass does
 * it subscribe to the repository. Results are observed on the Android main thread and routed to
 * the listener. With no listener subscribed, every outcome is silently dropped.
 */
package mob.exchange.tech.conn.domain.interactors.trading.place_order
import mob.exchange.tech.conn.domain.interactors.trading.place_order.IPlaceOrderInteractor.PlaceOrderListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import mob.exchange.tech.conn.data.network.sockets.dto.request.order.OrderParams
import mob.exchange.tech.conn.data.network.sockets.dto.response.order.Order
import mob.exchange.tech.conn.data.repository.trading.order.IPlaceOrderRepository
import mob.exchange.tech.conn.domain.models.order.OrderTypeSettings
import mob.exchange.tech.conn.domain.models.order.PlaceOrderError
import mob.exchange.tech.wss.response.SocketError

/**
 * Service for place order.
 */
class PlaceOrderInteractor(
    private val orderRepository: IPlaceOrderRepository
) : IPlaceOrderInteractor {

    /**
     * Holds only the latest request. placeOrder disposes it before starting another, so an earlier
     * pending response is no longer delivered.
     */
    private var disposable: Disposable? = null
    private var listener: PlaceOrderListener? = null

    override fun subscribe(listener: PlaceOrderListener) {
        this.listener = listener
    }

    override fun unsubscribe() {
        this.listener = null
        // The field keeps the disposed instance; a later placeOrder disposes it again, which is a
        // no-op, before replacing it.
        disposable?.dispose()
    }

    /**
     * Make request on [order] information.
     * @param order information about order.
     */
    override fun placeOrder(
        side: Order.Side,
        symbolId: String,
        price: String?,
        stopPrice: String?,
        amount: String,
        order: OrderTypeSettings
    ) {
        // Price is required only for LIMIT and STOP_LIMIT. For other types any supplied price is
        // ignored and sent as null.
        val orderPrice: Double? = when {
            // if order is limit, we should has price
            (order.type == Order.Type.LIMIT || order.type == Order.Type.STOP_LIMIT) -> {
                val priceValue: Double? = price?.toDoubleOrNull()
                // Null or "" gives PRICE_IS_EMPTY, while unparseable text such as "abc" or " "
                // gives PRICE. Returning here skips the stop-price and amount checks.
                if (priceValue == null) {
                    listener?.onError(
                        null,
                        PlaceOrderError(
                            side,
                            order.type,
                            if (price.isNullOrEmpty()) PlaceOrderError.Error.PRICE_IS_EMPTY else PlaceOrderError.Error.PRICE
                        )
                    )
                    return
                } else priceValue
            }
            else -> {
                null
            }
        }
        // Stop price is required only for STOP_LIMIT and STOP_MARKET, with the same
        // empty-versus-unparseable split, so STOP_LIMIT needs both prices to parse.
        val stopPriceValue: Double? = when {
            (order.type == Order.Type.STOP_LIMIT || order.type == Order.Type.STOP_MARKET) -> {
                // if order is stop, we should has stop price
                val stopPriceU: Double? = stopPrice?.toDoubleOrNull()
                if (stopPriceU == null) {
                    listener?.onError(
                        null,
                        PlaceOrderError(
                            side,
                            order.type,
                            if (stopPrice.isNullOrEmpty()) PlaceOrderError.Error.STOP_PRICE_IS_EMPTY else PlaceOrderError.Error.STOP_PRICE
                        )
                    )
                    return
                } else stopPriceU
            }
            else -> {
                null
            }
        }
        val orderAmountValue: Double? = amount.toDoubleOrNull()
        if (orderAmountValue == null) {
            listener?.onError(
                null,
                PlaceOrderError(
                    side,
                    order.type,
                    if (amount.isEmpty()) PlaceOrderError.Error.AMOUNT_IS_EMPTY else PlaceOrderError.Error.AMOUNT
                )
            )
            return
        }
        // Expire time is sent, as the text form of order.expireTime, only for GTD orders and is
        // null otherwise.
        val expireTime: String? = if (order.timeInForce == Order.TimeInForce.GTD) {
            "${order.expireTime}"
        } else null
        val request = OrderParams(
            symbol = symbolId,
            side = side,
            price = orderPrice,
            quantity = orderAmountValue,
            type = order.type,
            timeInForce = order.timeInForce,
            expireTime = expireTime,
            stopPrice = stopPriceValue,
            postOnly = order.postOnly
        )
        disposable?.dispose()
        disposable = orderRepository.placeNewOrder(request)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result ->
                    result?.value?.let { listener?.onOrderPlaced(it) }
                    // Value and error are checked independently, so a result carrying both would
                    // fire both callbacks. A PlaceOrderError is built only when the error holds a
                    // SocketError; otherwise the listener receives null for it.
                    result?.error?.let {
                        listener?.onError(
                            it.throwable,
                            it.error?.let { socketError ->
                                PlaceOrderError(side, order.type, getErrorFromResponse(socketError))
                            }
                        )
                    }
                },
                { throwable -> listener?.onError(throwable, null) }
            )
    }

    /**
     * Maps socket error codes to error kinds. For example, 2011 maps to AMOUNT, 2021 to PRICE, and
     * any unlisted code such as 500 to OTHER.
     */
    private fun getErrorFromResponse(socketError: SocketError): PlaceOrderError.Error {
        return when (socketError.code) {
            1002 -> PlaceOrderError.Error.AUTHORIZATION
            1003 -> PlaceOrderError.Error.ACTION_IS_FORBIDDEN
            in 2010..2012 -> PlaceOrderError.Error.AMOUNT
            in 2020..2022 -> PlaceOrderError.Error.PRICE
            20001 -> PlaceOrderError.Error.INSUFFICIENT_FUNDS
            20003 -> PlaceOrderError.Error.LIMIT_EXCEEDED
            else -> {
                PlaceOrderError.Error.OTHER
            }
        }
    }
}
